package com.garvira.android.extensions

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * A span which applies the [typeface] to the spanned text, both when drawing and when measuring.
 */
open class CustomTypefaceSpan(family: String, private val typeface: Typeface?) :
    TypefaceSpan(family) {
    private fun applyTypeface(paint: Paint) { paint.typeface = typeface }

    /**
     * super is not called, so the family string does not affect drawing. A null typeface clears
     * the paint's typeface.
     */
    override fun updateDrawState(ds: TextPaint) { applyTypeface(ds) }

    /**
     * Measurement uses the same typeface as drawing, so measured widths match what is drawn.
     */
    override fun updateMeasureState(paint: TextPaint) { applyTypeface(paint) }
}
