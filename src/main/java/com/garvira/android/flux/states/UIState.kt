package com.garvira.android.flux.states

import android.app.Activity
import persistence.PersistenceExcluded

/**
 * What the app shows now. The daily-goal fields hold when (epoch ms) the reached-goal dialog was last
 * shown for today's and for yesterday's goal.
 */
data class UIState(
    @PersistenceExcluded val currentActivity: Activity? = null,
    val currentCourseId: String? = null,
    val currentGroupId: String? = null,
    val isOffline: Boolean = false,
    val isOnWifi: Boolean = true,
    val latestDailyGoalSuccess: Long? = null,
    val yesterdayDailyGoalSuccess: Long? = null,
)
