package com.garvira.android.flux.states

/** The user's choices about what the app may show. */
data class PreferencesState(
    val canShowDailyGoalSuccessDialog: Boolean = true,
    val canShowReadAloudDiscoverDialog: Boolean = true,
)
