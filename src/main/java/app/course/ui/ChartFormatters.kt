package app.course.ui

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.util.Date

/** Shows chart values as whole numbers. */
class IntegerFormatter : ValueFormatter() {
    override fun getFormattedValue(value: Float): String = value.toInt().toString()
}

/** Labels x index i of a chart with the short date of [dates] at i; other indices stay empty. */
class DateAxisFormatter(private val dates: List<Date>) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String =
        dates.getOrNull(value.toInt())?.let { getDateFormat().format(it) } ?: ""
}
