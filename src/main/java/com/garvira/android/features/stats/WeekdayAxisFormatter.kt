/*
 * Labels a chart's X axis with uppercase weekday initials in the default locale, counting each
 * value as days from a start date; formatted values are empty strings.
 */
package com.garvira.android.features.stats

import com.garvira.android.extensions.plusDays
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale
import kotlin.math.roundToInt

internal class WeekdayAxisFormatter(private val startDate: Calendar) : ValueFormatter() {
    override fun getAxisLabel(value: Float, axis: AxisBase?): String {
        // The value is rounded to a day offset, e.g. 1.6 becomes the day two days after startDate.
        val day = startDate.plusDays(value.roundToInt())
        // The weekdays array is indexed by Calendar.DAY_OF_WEEK, which runs from 1 for Sunday.
        return DateFormatSymbols.getInstance().weekdays[day[Calendar.DAY_OF_WEEK]]
            .take(1)
            .uppercase(Locale.getDefault())
    }

    override fun getFormattedValue(value: Float): String = ""
}
