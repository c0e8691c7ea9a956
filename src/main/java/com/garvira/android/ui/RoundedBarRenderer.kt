/*
 * Draws bar chart bars whose top corners are rounded, replacing the library's default bar drawing.
 * For each data set it draws optional full-height shadows, fills the bar buffer with pixel
 * rectangles, then draws each visible bar as a path built by createRoundedBarPath with the chosen
 * color or gradient, plus an optional border.
 */
package com.garvira.android.ui

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.buffer.BarBuffer
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.model.GradientColor
import com.github.mikephil.charting.renderer.BarChartRenderer
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler
import kotlin.math.ceil

/**
 * A BarChartRenderer subclass which supports rounded corners for the bars.
 */
class RoundedBarRenderer(
    chart: BarDataProvider,
    animator: ChartAnimator,
    viewPortHandler: ViewPortHandler,
    private val radiusPx: Float
) : BarChartRenderer(chart, animator, viewPortHandler) {
    /**
     * One rectangle is reused for every shadow, so no new object is made for each bar.
     */
    private val bounds = RectF()

    /**
     * Create a rounded bar path by coordinates.
     */
    private fun createRoundedBarPath(bounds: RectF): Path {
        val w = bounds.width()
        val h = bounds.height()

        // You cannot make the radius bigger than half the width and height
        val radius = radiusPx
            .coerceAtMost(w / 2)
            .coerceAtMost(h / 2)
        val path = Path()

        // The path starts at the bottom left, rises to one radius below the top, curves into the
        // top edge, curves back down on the right side and closes along the bottom. Only the two
        // top corners are rounded.
        path.moveTo(bounds.left, bounds.bottom)
        path.rLineTo(0f, -(h - radius))
        path.rQuadTo(0f, -radius, radius, -radius)
        // When the radius is exactly half the width, the two corner curves meet and no straight
        // top edge is drawn. For example, w = 10, h = 30 and radiusPx = 8 give radius 5, and 10 >
        // 10 is false.
        if (w > 2 * radius) {
            path.rLineTo(w - 2 * radius, 0f)
        }
        path.rQuadTo(radius, 0f, radius, radius)
        path.rLineTo(0f, h - radius)
        path.close()

        return path
    }

    /**
     * Draws the bar shadows and the bars of [dataSet] with rounded corners.
     */
    override fun drawDataSet(canvas: Canvas, dataSet: IBarDataSet, index: Int) {
        val trans: Transformer = mChart.getTransformer(dataSet.axisDependency)
        mBarBorderPaint.color = dataSet.barBorderColor
        mBarBorderPaint.strokeWidth = Utils.convertDpToPixel(dataSet.barBorderWidth)
        val drawBorder = dataSet.barBorderWidth > 0f
        val phaseX: Float = mAnimator.phaseX
        val phaseY: Float = mAnimator.phaseY

        // draw the bar shadow before the values
        if (mChart.isDrawBarShadowEnabled) {
            mShadowPaint.color = dataSet.barShadowColor
            // This is half the bar width in value units, added to each side of the entry x.
            val barWidth: Float = mChart.barData.barWidth / 2f
            val barCount = dataSet.entryCount
            // Only the part of the entries revealed by the x animation is shadowed. For example,
            // 10 entries at phaseX 0.55 give ceil(5.5) = 6 shadows, capped at the entry count.
            val size: Int = ceil(barCount.toDouble() * phaseX).toInt().coerceAtMost(barCount)
            for (i in 0 until size) {
                val x: Float = dataSet.getEntryForIndex(i).x
                bounds.left = x - barWidth
                bounds.right = x + barWidth
                trans.rectValueToPixel(bounds)
                // Bars ending left of the viewport are skipped, and the loop stops at the first
                // bar starting past the right edge.
                if (!mViewPortHandler.isInBoundsLeft(bounds.right)) continue
                if (!mViewPortHandler.isInBoundsRight(bounds.left)) break
                bounds.top = mViewPortHandler.contentTop()
                bounds.bottom = mViewPortHandler.contentBottom()
                // Shadows fill the whole content height and round all four corners with the full
                // radius, unlike the bars themselves.
                canvas.drawRoundRect(bounds, radiusPx, radiusPx, mShadowPaint)
            }
        }

        // initialize the buffer
        val buffer: BarBuffer = mBarBuffers[index]
        buffer.setPhases(phaseX, phaseY)
        buffer.setDataSet(index)
        buffer.setInverted(mChart.isInverted(dataSet.axisDependency))
        buffer.setBarWidth(mChart.barData.barWidth)
        buffer.feed(dataSet)
        trans.pointValuesToPixel(buffer.buffer)
        val isSingleColor = dataSet.colors.size == 1
        if (isSingleColor) {
            mRenderPaint.color = dataSet.color
        }
        var j = 0
        while (j < buffer.size()) {
            // j + 2 is the right edge; a bar that ends left of the viewport is skipped.
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) {
                j += 4
                continue
            }

            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) break
            if (!isSingleColor) {
                // j / 4 is the bar index, and the color is looked up for that index.
                mRenderPaint.color = dataSet.getColor(j / 4)
            }

            // The gradient runs vertically from the bar's bottom (j + 3) to its top (j + 1). If
            // both a single gradient and per-bar gradients are set, the per-bar one is applied
            // last and wins.
            if (dataSet.gradientColor != null) {
                val gradientColor: GradientColor = dataSet.gradientColor
                val b = buffer.buffer
                mRenderPaint.shader = LinearGradient(
                    b[j], b[j + 3], b[j], b[j + 1],
                    gradientColor.startColor, gradientColor.endColor, Shader.TileMode.MIRROR
                )
            }
            if (dataSet.gradientColors != null) {
                val b = buffer.buffer
                mRenderPaint.shader = LinearGradient(
                    b[j], b[j + 3], b[j], b[j + 1],
                    dataSet.getGradientColor(j / 4).startColor,
                    dataSet.getGradientColor(j / 4).endColor,
                    Shader.TileMode.MIRROR
                )
            }

            val b = buffer.buffer
            // The radius in the path is capped by this bar's own size, so short or thin bars still
            // get a valid shape.
            val path = createRoundedBarPath(RectF(b[j], b[j + 1], b[j + 2], b[j + 3]))
            canvas.drawPath(path, mRenderPaint)
            if (drawBorder) {
                // The border is stroked along the same rounded path as the fill.
                canvas.drawPath(path, mBarBorderPaint)
            }
            j += 4
        }
    }
}
