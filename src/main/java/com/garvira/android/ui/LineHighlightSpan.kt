package com.garvira.android.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.LineBackgroundSpan

class LineHighlightSpan(private val highlightColor: Int) : LineBackgroundSpan {

  /**
   * Fills a rectangle from the start of the line to the end of the text.
   */
  override fun drawBackground(
    canvas: Canvas,
    paint: Paint,
    left: Int,
    right: Int,
    top: Int,
    baseline: Int,
    bottom: Int,
    text: CharSequence,
    start: Int,
    end: Int,
    lnum: Int
  ) {
    // Calculates line positions
    val lineStartX = left.toFloat()
    // The rectangle ends at the measured text width, not at right, so short lines are highlighted
    // only under their text.
    val lineEndX = lineStartX + paint.measureText(text, start, end)
    // Stops at the font descent rather than at bottom, so extra line spacing below stays unfilled.
    val lineEndY = baseline + paint.fontMetrics.descent

    // Set color to drawn background
    val lastColor = paint.color
    paint.color = highlightColor

    // Draws background
    val rect = RectF(lineStartX, top.toFloat(), lineEndX, lineEndY)
    canvas.drawRect(rect, paint)

    // Restores paint state
    paint.color = lastColor
  }
}
