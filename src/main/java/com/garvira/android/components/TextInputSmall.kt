package com.garvira.android.components

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.ui.GarviraEditText
import app.resources.FontIds
import app.resources.ResourceIds
import app.resources.ViewIds

/**
 * Small size of text input.
 *
 * This is a view that is similar to EditText.
 */
class TextInputSmall(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    init {
        inflate(context, ResourceIds.textInputSmall, this)
    }

    /**
     * The text of the input view.
     * Returns null if the input has no text; setting null clears the input.
     */
    var input: String?
        get() = findViewById<GarviraEditText>(ViewIds.inputView).text?.toString()
        set(value) {
            // Null is written as empty text; EDITABLE keeps the text editable.
            findViewById<GarviraEditText>(ViewIds.inputView).setText(value ?: "", TextView.BufferType.EDITABLE)
        }

    /**
     * Sets up the view.
     * @param data Instance of [TextInputData].
     */
    fun setup(data: TextInputData) {
        val inputView = findViewById<GarviraEditText>(ViewIds.inputView)
        // No line cap, so the input grows with its text; only the minimum depends on the type.
        inputView.maxLines = Int.MAX_VALUE
        inputView.minLines = data.type.getMinLines()
        inputView?.inputType =
            android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                    android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // The hint is only set when a resource is given; otherwise the layout's hint stays.
        if (data.inputHintResId != null) inputView.hint = resources.getString(data.inputHintResId)
        inputView.setTypeface(ResourcesCompat.getFont(context, FontIds.primary), Typeface.NORMAL)
    }

    /**
     * Data class that holds variables for the [Setup method][TextInputSmall.setup] in
     * [TextInputSmall].
     *
     * @param inputHintResId The hint of the input.
     * @param type           Defines the minimum number of lines of the input view.
     */
    data class TextInputData(
        @StringRes val inputHintResId: Int? = null,
        val type: InputType = InputType.TEXT
    )

    /**
     * Defines the type of input that determines the minimum number of lines for the
     * EditText inside the [TextInputSmall].
     */
    enum class InputType {
        TEXT,
        TEXT_MULTILINE_INFINITE;

        /**
         * @return The minimum number of lines as an [Int] value.
         */
        fun getMinLines(): Int = when (this) {
            // TEXT_MULTILINE_INFINITE starts at 5 lines; every other type starts at 1.
            TEXT_MULTILINE_INFINITE -> 5
            else -> 1
        }
    }
}
