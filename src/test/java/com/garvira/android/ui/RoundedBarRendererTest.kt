/*
 * Draws a BarChart with RoundedBarRenderer into a 400 by 400 bitmap and checks single pixels. The
 * test gives one bar the full height and width with the axes off, so the content rect holds only
 * the bar. The bar's middle, its foot and its top centre must be painted red, while the content's
 * top-left corner must not be.
 */
package com.garvira.android.ui

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RoundedBarRendererTest {

    @Test
    fun barsAreDrawnFromTheBaselineWithTheirTopCornersRounded() {
        val chart = BarChart(RuntimeEnvironment.getApplication())
        chart.xAxis.setEnabled(false)
        chart.axisLeft.setEnabled(false)
        chart.axisRight.setEnabled(false)
        // The axis maximum of 10 equals the bar's value, so the bar reaches the top of the
        // content.
        chart.axisLeft.setAxisMaximum(10f)
        chart.renderer = RoundedBarRenderer(chart, chart.animator, chart.viewPortHandler, 40f)
        // One bar of full height at x = 0, spanning the whole width.
        chart.setData(BarData(listOf(BarDataSet(listOf(BarEntry(0f, 10f)), null).apply {
            setColor(Color.RED)
            setAxisDependency(YAxis.AxisDependency.LEFT)
        })).apply { setBarWidth(1f) })
        // Measure and layout give the viewport its content rect; without them the chart has no
        // size to draw in.
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        chart.layout(0, 0, 400, 400)

        val bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)
        chart.draw(Canvas(bitmap))

        val content = chart.viewPortHandler.contentRect
        val centerX = content.centerX().toInt()
        // The bar fills the middle of the content down to the baseline.
        assertEquals(Color.RED, bitmap.getPixel(centerX, content.centerY().toInt()))
        // Two pixels above the content's bottom stays inside the bar, away from any edge blending.
        assertEquals(Color.RED, bitmap.getPixel(centerX, content.bottom.toInt() - 2))
        // Its top corners are rounded, so the very corner stays unpainted.
        assertNotEquals(Color.RED, bitmap.getPixel(content.left.toInt() + 1, content.top.toInt() + 1))
        // Two pixels below the top at the centre is red, so only the corners are cut away.
        assertEquals(Color.RED, bitmap.getPixel(centerX, content.top.toInt() + 2))
    }
}
