/*
 * Replaces spanned text with a drawable that a subclass builds for the current text size. The
 * drawable is cached weakly and rebuilt only when the size changes or it has been collected.
 * getSize sets the width and font metrics from the same bounds and offset that draw uses, so the
 * line reserves room where the image is painted.
 */
package com.garvira.android.extensions

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan
import java.lang.ref.WeakReference
import kotlin.math.roundToInt

abstract class DrawableReplacementSpan : ReplacementSpan() {
    private var drawableRef: WeakReference<Drawable>? = null
    private var drawableTextSize: Float = 0f

    private fun getCachedDrawable(textSize: Float): Drawable? {
        return drawableRef?.get()?.takeIf { textSize == drawableTextSize } ?: getDrawable(textSize)?.also {
            drawableRef = WeakReference(it)
            drawableTextSize = textSize
        }
    }

    protected open val horizontalInset: Float = 0f
    protected abstract fun getDrawable(textSize: Float): Drawable?
    protected abstract val verticalOffsetRatio: Float

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val textSize = paint.textSize
        val drawable = getCachedDrawable(textSize) ?: return
        canvas.save()
        val transX = x - horizontalInset
        val transY = y - drawable.bounds.bottom * (1f - verticalOffsetRatio)
        canvas.translate(transX, transY)
        drawable.draw(canvas)
        canvas.restore()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val textSize = paint.textSize
        val drawable = getCachedDrawable(textSize) ?: return 0
        val b: Rect = drawable.bounds
        if (fm != null) {
            // verticalOffsetRatio is the share of the bounds' bottom placed below the baseline:
            // bottom 40 and ratio 0.25 give ascent -30 and descent 10, and draw translates to y -
            // 30.
            fm.ascent = (-b.bottom * (1f - verticalOffsetRatio)).roundToInt()
            fm.descent = fm.ascent + b.bottom
            fm.top = fm.ascent
            fm.bottom = fm.descent
        }
        // Width is bounds.right less twice the inset, while draw shifts left by one inset.
        return b.right - (horizontalInset * 2).roundToInt()
    }
}
