package com.garvira.android.models

/** A course's reading over one period starting at [time]: seconds read by user id, and readers. */
data class CourseLeaderboardItem(
    val time: EpochTimestamp = EpochTimestamp(0.0),
    val readingTime: Map<String, Double> = emptyMap(),
    val uniqueReaders: Int = 0,
)
