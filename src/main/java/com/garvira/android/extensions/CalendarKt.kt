package com.garvira.android.extensions

import java.util.Calendar

/** A new calendar [days] days after this one; this one is left unchanged. */
fun Calendar.plusDays(days: Int): Calendar = (clone() as Calendar).apply { add(Calendar.DAY_OF_MONTH, days) }

/** Sets the time of day to midnight, keeping the date. */
fun Calendar.clearTime() {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

/** Sets year, month (zero-based) and day of month, keeping the time of day. */
fun Calendar.setDate(year: Int, month: Int, dayOfMonth: Int) = set(year, month, dayOfMonth)

/** A new calendar on the first day (per [Calendar.getFirstDayOfWeek]) of this one's week. */
fun Calendar.startOfWeek(): Calendar = plusDays(-((get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7))

/** True when both dates fall in the same week, across a year's end too. */
fun Calendar.isSameWeek(other: Calendar): Boolean {
    val start = startOfWeek()
    val otherStart = other.startOfWeek()
    return start.get(Calendar.YEAR) == otherStart.get(Calendar.YEAR) &&
        start.get(Calendar.DAY_OF_YEAR) == otherStart.get(Calendar.DAY_OF_YEAR)
}

/** A new calendar on the last day of this one's month, at the same time of day. */
fun Calendar.endOfMonth(): Calendar = (clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH)) }

/** A new calendar on the same date at midnight; this one is left unchanged. */
fun Calendar.withTimeCleared(): Calendar = (clone() as Calendar).apply { clearTime() }
