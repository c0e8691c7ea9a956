/*
 * Models a stats period as either a week from a given start date or a whole calendar year, each
 * exposing its user, start and end dates plus two optional Context callbacks.
 */
package com.garvira.android.features.stats

import android.content.Context
import com.garvira.android.extensions.plusDays
import com.garvira.android.extensions.setDate
import java.util.Calendar
import java.util.GregorianCalendar

sealed class Period {
    abstract val userId: String
    abstract val startDate: Calendar
    abstract val end: Calendar

    var primaryAction: ((Context) -> Unit)? = null
    var secondaryAction: ((Context) -> Unit)? = null

    data class Week(
        override val userId: String,
        override val startDate: Calendar
    ) : Period() {
        /**
         * The end is recomputed on each read as six days after startDate, so a week spans seven
         * days inclusive.
         */
        override val end: Calendar get() = startDate.plusDays(6)
    }

    data class Year(
        override val userId: String,
        val year: Int
    ) : Period() {
        /**
         * A new calendar is built on every read, so callers never share one instance.
         */
        override val startDate: Calendar
            get() = GregorianCalendar().apply {
                setDate(year, Calendar.JANUARY, 1)
            }
        override val end: Calendar
            get() = GregorianCalendar().apply {
                setDate(year, Calendar.DECEMBER, 31)
            }
    }
}
