package com.garvira.android.models

/** One row of a reading group's contributions leaderboard. */
data class ContributionBoard(val userId: String = "", val contributions: Int = 0)
