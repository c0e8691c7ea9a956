/*
 * Draws a short count as centred text inside a Drawable. create turns an int into display text and
 * resolves the font, colour and pixel sizes from resources. The constructor configures a single
 * Paint and measures the text once. draw then places that text at the centre of whatever bounds it
 * is given, offset by the vertical shift.
 */
package com.garvira.android.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.extensions.displayMetrics
import kotlin.math.roundToInt
import resources.R

internal class TextCounterDrawable(
    private val text: CharSequence,
    typeface: Typeface?,
    @ColorInt textColor: Int,
    textSize: Float,
    private val verticalShift: Float,
) : Drawable() {
    companion object {

        /**
         * Zero or negative becomes empty text, 1 to 99 becomes the digits, and anything above 99
         * uses a resource string. Text size is fixed at 12sp, so at density 2 with font scale 1 it
         * is 24px; verticalShiftDp is converted the same way, so 1dp at density 3 is 3px.
         */
        fun create(
            context: Context,
            value: Int,
            @ColorRes textColorRes: Int,
            verticalShiftDp: Float
        ): TextCounterDrawable {
            val text = when {
                value <= 0 -> ""
                value in 1..99 -> value.toString()
                else -> context.resources.getString(R.string.quote_decoration_99plus)
            }
            val typeface = ResourcesCompat.getFont(context, R.font.counter_font)
            val textColor = ContextCompat.getColor(context, textColorRes)
            val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f, context.displayMetrics)
            val verticalShift = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalShiftDp, context.displayMetrics)

            return TextCounterDrawable(text, typeface, textColor, textSize, verticalShift)
        }
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val intrinsicWidth: Int
    private val intrinsicHeight: Int
    private val textBounds: Rect

    init {
        paint.color = textColor
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.CENTER
        paint.textSize = textSize
        paint.typeface = typeface

        // Width is the text's advance and height is the font's recommended line spacing, so empty
        // text gives width 0 but a nonzero height.
        intrinsicWidth = paint.measureText(text, 0, text.length).roundToInt()
        intrinsicHeight = paint.getFontMetricsInt(null)

        // Glyph bounds are computed once because the text never changes; draw uses only their
        // height.
        val textBounds = Rect()
        paint.getTextBounds(text.toString(), 0, text.length, textBounds)
        this.textBounds = textBounds
    }

    /**
     * For example, bounds with centerY 20, glyph height 10 and a 3px shift put the baseline at 28.
     */
    override fun draw(canvas: Canvas) {
        val bounds = bounds
        // With textAlign CENTER, x is the horizontal middle of the text rather than its left edge.
        val x = bounds.centerX().toFloat()
        // Baseline placed so the text sits around the vertical centre, then shifted
        val y = bounds.centerY() + textBounds.height() / 2f + verticalShift

        canvas.drawText(text, 0, text.length, x, y, paint)
    }

    override fun getIntrinsicHeight(): Int = intrinsicHeight

    override fun getIntrinsicWidth(): Int = intrinsicWidth

    /**
     * Reported as translucent because only the glyph pixels are painted, leaving the rest of the
     * bounds see-through.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Alpha and the colour filter are applied to the shared paint, so they affect all later draws.
     */
    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }
}
