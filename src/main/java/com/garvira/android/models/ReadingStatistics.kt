package com.garvira.android.models

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * A user's reading over a date range, as GET users/{id}/statistics/{range key} returns it
 * ("all-time" for the whole history). The store keeps them by that key.
 */
data class ReadingStatistics(
    val reading: List<Reading>? = null,
    val longestReadingStreak: Int = 0,
    val daysObjectiveAttained: Int = 0,
    val readingDays: Int = 0,
    val glosingDays: Int = 0,
    val startedForms: Int = 0,
    val finishedForms: Int = 0,
    val collectedForms: Int = 0,
    val bookstoreVisits: Int = 0,
    val reviews: Int = 0,
) {
    /** The reading of one form in the range. */
    data class Reading(
        val formId: String? = null,
        val pagesRead: Int = 0,
        val readingTimeSeconds: Double = 0.0,
        val annotations: Int = 0,
        val highlights: Int = 0,
        val reactions: Int = 0,
    )

    companion object {
        /**
         * The key of the range from the day of [start] to the day of [end], both included, in the
         * device's time zone: "2024-03-01_2024-03-31". Times of day are ignored.
         */
        fun getRangeKey(start: Calendar, end: Calendar): String = "${formatDay(start)}_${formatDay(end)}"

        fun getRangeKey(range: Pair<Calendar, Calendar>): String = getRangeKey(range.first, range.second)

        fun getTodayRange(): Pair<Calendar, Calendar> = dayRange(startOfToday())

        fun getYesterdayRange(): Pair<Calendar, Calendar> = dayRange(startOfToday().apply { add(Calendar.DAY_OF_MONTH, -1) })

        fun getTodayKey(): String = getRangeKey(getTodayRange())

        fun getYesterdayKey(): String = getRangeKey(getYesterdayRange())

        /** One single-day range per day from the day of [start] to the day of [end], both included. */
        fun getDailyRanges(start: Calendar, end: Calendar): List<Pair<Calendar, Calendar>> {
            val last = formatDay(end)
            val ranges = mutableListOf<Pair<Calendar, Calendar>>()
            var day = startOfDay(start)
            while (day.before(end) || formatDay(day) == last) {
                ranges += dayRange(day)
                day = (day.clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, 1) }
            }
            return ranges
        }

        /** [count] single-day ranges, the first on the day of [start]. */
        fun getDailyRanges(start: Calendar, count: Int): List<Pair<Calendar, Calendar>> =
            (0 until count).map { dayRange(startOfDay(start).apply { add(Calendar.DAY_OF_MONTH, it) }) }

        /**
         * [count] ranges of a whole month each, the first being [firstMonth] (0 for January) of
         * [year].
         */
        fun getMonthlyRanges(year: Int, firstMonth: Int, count: Int): List<Pair<Calendar, Calendar>> =
            (0 until count).map {
                val first = GregorianCalendar(year, firstMonth, 1).apply { add(Calendar.MONTH, it) }
                val last = (first.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }
                first to last
            }

        private fun formatDay(calendar: Calendar): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = calendar.timeZone }.format(calendar.time)

        private fun startOfDay(calendar: Calendar): Calendar =
            GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

        private fun startOfToday(): Calendar = startOfDay(GregorianCalendar())

        private fun dayRange(day: Calendar): Pair<Calendar, Calendar> = day to (day.clone() as Calendar)
    }
}
