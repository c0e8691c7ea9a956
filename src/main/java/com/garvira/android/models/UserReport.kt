package com.garvira.android.models

/** A report a moderator is shown: the reported content's id, when it was made and by whom. */
data class UserReport(
    val contentId: String = "",
    val created: EpochTimestamp = EpochTimestamp(0.0),
    val author: User? = null,
)
