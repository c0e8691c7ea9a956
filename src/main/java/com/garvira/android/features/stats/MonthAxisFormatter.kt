/*
 * Labels a chart's X axis for one fixed year, turning each axis value into the uppercase first
 * letter of a month name in the default locale; formatted values always come back as an empty
 * string.
 */
package com.garvira.android.features.stats

import com.garvira.android.extensions.setDate
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import kotlin.math.roundToInt

internal class MonthAxisFormatter(private val year: Int) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        val date = GregorianCalendar()
        // The value is rounded to a month index counted from January, e.g. 2.4 becomes 2, March.
        date.setDate(year, 0 + value.roundToInt(), 1)
        // The months array is indexed by Calendar.MONTH, so the month read back from the date
        // picks the name.
        return DateFormatSymbols.getInstance().months[date[Calendar.MONTH]]
            .take(1)
            .uppercase(Locale.getDefault())
    }

    override fun getFormattedValue(value: Float): String = ""
}
