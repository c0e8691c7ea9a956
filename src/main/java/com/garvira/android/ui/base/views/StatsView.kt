/*
 * Counter widget with a number, a label and an optional pill, filled in by bind from a Data
 * snapshot. The counter is formatted for the locale, or counterText is used when it is null. The
 * label comes from explicit text, then a string or plurals resource in Data, then a default
 * resource read from the label_text XML attribute. setCounter and setCounterWithLabel are
 * shortcuts that build a fresh Data and call bind.
 */
package com.garvira.android.ui.base.views

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.AnyRes
import androidx.annotation.StringRes

import app.R

import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.extensions.setTextWithFallback

import java.text.NumberFormat

class StatsView(context: Context, attrs: AttributeSet) : FrameLayout(context, attrs) {

    init {
        View.inflate(context, R.layout.view_stats, this)
    }

    /**
     * Read once at construction; 0 when the attribute is absent, which bind treats as no default
     * label.
     */
    private val defaultLabelResId: Int = context.theme.obtainStyledAttributes(attrs, R.styleable.StatsView, 0, 0)
        .getResourceId(R.styleable.StatsView_label_text, 0)

    /**
     * Accepts only string or plurals resources and throws IllegalArgumentException for any other
     * type; a null counter picks the plural form with a fixed fallback quantity.
     */
    private fun resolveResourceText(@AnyRes resId: Int, counter: Int?): CharSequence? {
        if (resId == 0) return null
        return when (resources.getResourceTypeName(resId)) {
            "string" -> resources.getString(resId)
            "plurals" -> resources.getQuantityString(resId, counter ?: 42)
            else -> throw IllegalArgumentException()
        }
    }

    fun bind(data: Data) {
        // A set counter wins over counterText; e.g. 12345 becomes "12,345" in a US locale.
        val counterText = data.counter?.let { NumberFormat.getInstance().format(it) } ?: data.counterText
        findViewById<TextView>(R.id.stats_view_number_text).setTextWithFallback(counterText)

        val label = findViewById<TextView>(R.id.text_label)
        // First match wins: literal text, then Data's resource, then the XML default; with none
        // the label is hidden.
        val labelText = when {
            data.labelText != null -> data.labelText
            data.labelTextResId != 0 -> resolveResourceText(data.labelTextResId, data.counter)
            defaultLabelResId != 0 -> resolveResourceText(defaultLabelResId, data.counter)
            else -> null
        }
        label.setTextOrHide(labelText)
        // A null labelMaxLines means no line limit.
        label.maxLines = data.labelMaxLines ?: Integer.MAX_VALUE
        label.ellipsize = data.labelTruncateAt

        val pillText = when {
            data.pillText != null -> data.pillText
            // The pill resource must be a plain string resource, unlike the label.
            data.pillTextResId != 0 -> resources.getString(data.pillTextResId)
            else -> null
        }
        findViewById<TextView>(R.id.pillLabel).setTextOrHide(pillText)
    }

    fun setCounter(counter: Int?) {
        // Every other Data field takes its default, so the pill is hidden and the label falls back
        // to the XML default.
        bind(Data(counter = counter))
    }

    fun setCounterWithLabel(counter: Int?, @AnyRes labelResId: Int) {
        // Passing 0 as labelResId makes the label fall back to the XML default.
        bind(Data(counter = counter, labelTextResId = labelResId))
    }

    data class Data(
        val counter: Int? = null,
        val counterText: CharSequence? = null,
        val labelText: CharSequence? = null,
        @AnyRes val labelTextResId: Int = 0,
        val labelMaxLines: Int? = null,
        val labelTruncateAt: TextUtils.TruncateAt? = null,
        val pillText: CharSequence? = null,
        @StringRes val pillTextResId: Int = 0
    )
}
