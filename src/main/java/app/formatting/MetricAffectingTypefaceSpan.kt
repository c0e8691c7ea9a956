package app.formatting

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/**
 * Span that applies the given typeface both when drawing and when measuring text.
 */
class MetricAffectingTypefaceSpan(
    private val typeface: Typeface,
) : MetricAffectingSpan() {

    private fun applyTypeface(paint: Paint) {
        paint.typeface = typeface
    }

    override fun updateDrawState(ds: TextPaint) {
        applyTypeface(ds)
    }

    /**
     * Measuring with the same typeface as drawing keeps line widths and breaks matching the glyphs
     * that are drawn.
     */
    override fun updateMeasureState(paint: TextPaint) {
        applyTypeface(paint)
    }
}
