/*
 * Draws highlight rectangles with rounded corners, filling each item's rectangles with that item's
 * color. setHighlights copies the rectangles, grows them slightly, picks a darken or lighten blend
 * and calls invalidate; onDraw then paints the stored copies.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt
import com.garvira.android.extensions.dpToPx

class HighlightsView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

  data class Item(
    val rects: List<RectF>,
    @ColorInt val color: Int
  )

  private var items = emptyList<Item>()

  private val paint = Paint().apply {
    style = Paint.Style.FILL
  }

  private val insetDp = context.dpToPx(-1.5f)
  private val cornerRadius = context.dpToPx(1.5f)

  fun setHighlights(items: List<Item>, darken: Boolean) {
    // Copying each RectF leaves the caller's rectangles untouched. The negative inset grows each
    // side by 1.5dp, so a 10dp-wide rect becomes 13dp wide.
    this.items = items.map { item ->
      item.copy(
        rects = item.rects.map { rect ->
          RectF(rect).apply {
            inset(insetDp, insetDp)
          }
        }
      )
    }

    // DARKEN keeps the darker of the highlight and the pixels under it, and LIGHTEN keeps the
    // lighter.
    paint.xfermode = PorterDuffXfermode(if (darken) PorterDuff.Mode.DARKEN else PorterDuff.Mode.LIGHTEN)
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)

    for (item in items) {
      paint.color = item.color
      for (rect in item.rects) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
      }
    }
  }
}
