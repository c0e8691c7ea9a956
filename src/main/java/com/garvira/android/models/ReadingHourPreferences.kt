package com.garvira.android.models

/** The pages a user read at one hour of the day (0 to 23). */
data class ReadingHourPreferences(val hour: Int = 0, val pagesRead: Int = 0)
