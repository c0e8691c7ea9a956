package com.garvira.android.flux.states

import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.User

/**
 * Users by id, and what is known of each: [statistics] holds a user's reading statistics by day
 * key (ReadingStatistics.getTodayKey...). [showPurchaseLegalRetraction] is kept across starts.
 */
data class UsersState(
    val objects: Map<String, User> = emptyMap(),
    val statistics: Map<String, Statistics> = emptyMap(),
    val showPurchaseLegalRetraction: Boolean = true,
) {
    data class Statistics(
        val readingStatistics: Map<String, ReadingStatistics> = emptyMap(),
    )
}
