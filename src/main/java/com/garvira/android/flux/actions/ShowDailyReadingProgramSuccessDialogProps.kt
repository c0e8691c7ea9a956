/*
 * Carries what the success dialog renders: the day's statistics, its date and the longest streak,
 * where statistics and streak may be null.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.ReadingStatistics
import java.util.Date

data class ShowDailyReadingProgramSuccessDialogProps(
    val readingStatistics: ReadingStatistics?,
    val date: Date,
    val longestReadingStreak: Int?
) {
    override fun toString(): String =
        "Props(readingStatistics=$readingStatistics, date=$date, longestReadingStreak=$longestReadingStreak)"
}
