/*
 * Implements a numeric stepper: decrement and increment buttons around a text label. clampValue
 * keeps value within minimumValue..maximumValue. Each real change refreshes the label through
 * formatter, enables each button only while there is room to move, and then notifies listener. The
 * bound setters keep the minimum no greater than the maximum and re-clamp value, which can itself
 * fire the listener.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import app.resources.ResourceIds
import app.resources.ViewIds

import com.garvira.android.ui.ThemableButton
import com.garvira.android.ui.ThemableTextView

import util.DimenUtils

import kotlin.math.max
import kotlin.math.min

internal class Stepper(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    interface ValueChangeListener {
        fun onValueChanged(stepper: Stepper, value: Double)
    }

    interface Formatter {
        fun format(value: Double): String

        object PlainFormatter : Formatter {
            override fun format(value: Double): String {
                return "${DimenUtils.round(value)}"
            }
        }

        /**
         * Adds a sign to nonzero values: 3 gives "+3", -2 gives "-2", and 0 gives plain "0".
         */
        object SignedFormatter : Formatter {
            override fun format(value: Double): String {
                val intValue = DimenUtils.round(value)

                val format: String = if (intValue == 0)
                    "%d"
                else
                    "%+d"

                return String.format(format, intValue)
            }
        }
    }

    /**
     * Only a change that survives clamping triggers updateButtons and the listener. For example,
     * with bounds -5..5 and value 5, increment asks for 6, which clamps back to 5, so nothing
     * happens.
     */
    var value: Double = 0.0
        set(newValue) {
            val nextValue = clampValue(newValue)
            if (field != nextValue) {
                field = nextValue
                updateButtons()
                listener?.onValueChanged(this, field)
            }
        }

    var maximumValue: Double = 100.0
        set(newMaximumValue) {
            field = newMaximumValue
            // A maximum below the minimum pulls the minimum down to match, so the range is never
            // inverted. Re-clamping value afterwards may notify listener.
            if (newMaximumValue < minimumValue) {
                minimumValue = newMaximumValue
            }
            value = clampValue(value)
            updateButtons()
        }

    var minimumValue: Double = 0.0
        set(newMinimumValue) {
            field = newMinimumValue
            if (newMinimumValue > maximumValue) {
                maximumValue = newMinimumValue
            }
            value = clampValue(value)
            updateButtons()
        }

    /**
     * Any step size is accepted. The clamp in the value setter stops overshoot at the bounds.
     */
    var stepValue: Double = 1.0

    var formatter: Formatter = Formatter.PlainFormatter
        set(newValue) {
            field = newValue
            updateButtons()
        }

    var listener: ValueChangeListener? = null

    private var viewCache = mutableMapOf<Int, View>()

    init {
        inflate(context, ResourceIds.stepper, this)

        findCachedView<ThemableButton>(ViewIds.decrementButton)!!.setOnClickListener { decrement() }

        findCachedView<ThemableButton>(ViewIds.incrementButton)!!.setOnClickListener { increment() }

        // Sets the label and button states from the default range before any bounds are
        // configured.
        updateButtons()
    }

    private fun clampValue(value: Double): Double =
        max(minimumValue, min(value, maximumValue))

    private fun decrement() {
        value -= stepValue
    }

    private fun increment() {
        value += stepValue
    }

    private fun updateButtons() {
        findCachedView<ThemableTextView>(ViewIds.valueTextView)!!.text = formatter.format(value)
        // At a bound the matching button is disabled, so clicks cannot ask for a value outside the
        // range.
        findCachedView<ThemableButton>(ViewIds.decrementButton)!!.isEnabled = (value > minimumValue)
        findCachedView<ThemableButton>(ViewIds.incrementButton)!!.isEnabled = (value < maximumValue)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateButtons()
    }

    fun <T : View> findCachedView(id: Int): T? {
        var view = viewCache[id]

        if (view == null) {
            view = this.findViewById<T>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }

        return view as T?
    }
}
