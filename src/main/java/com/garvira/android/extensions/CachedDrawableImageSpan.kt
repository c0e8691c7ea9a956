/*
 * Draws an ImageSpan's drawable vertically centred in its line box. The drawable is held only
 * weakly and is read again from the inherited drawable property once it has been collected. draw
 * fetches it, saves the canvas, shifts to x and the centred y, paints, then restores.
 */
package com.garvira.android.extensions

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import androidx.annotation.DrawableRes
import java.lang.ref.WeakReference

internal class CachedDrawableImageSpan(context: Context, @DrawableRes drawableId: Int) : ImageSpan(context, drawableId) {
    private var drawableRef: WeakReference<Drawable>? = null

    /**
     * Uses the weakly held drawable while it is still reachable; otherwise it reads drawable again
     * and caches it weakly.
     */
    private fun getCachedDrawable(): Drawable =
        drawableRef?.get() ?: drawable.also { drawableRef = WeakReference(it) }

    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint
    ) {
        val drawable: Drawable = getCachedDrawable()
        // save and restore bracket the translate so anything drawn later on this canvas is not
        // shifted.
        canvas.save()
        // Centres the drawable in the line height: bottom - top 40 and drawable height 20 give
        // transY top + 10.
        val transY: Int = top + (bottom - top) / 2 - drawable.bounds.height() / 2
        canvas.translate(x, transY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }
}
