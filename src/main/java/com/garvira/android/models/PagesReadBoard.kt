package com.garvira.android.models

/** One row of a reading group's pages-read leaderboard. */
data class PagesReadBoard(val userId: String = "", val pagesRead: Int = 0)
