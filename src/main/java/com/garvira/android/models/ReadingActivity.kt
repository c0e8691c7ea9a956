package com.garvira.android.models

/** The activity on one quote, as reading-activity lists return it, latest change first. */
data class ReadingActivity(
    val quoteId: String = "",
    val courseId: String? = null,
    val readingGroupIds: List<String>? = null,
    val lastChange: EpochTimestamp = EpochTimestamp(0.0),
    val highlights: List<ReadingHighlight> = emptyList(),
)
