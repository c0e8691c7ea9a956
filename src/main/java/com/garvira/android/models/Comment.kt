package com.garvira.android.models

/** A comment on a feed item. */
data class Comment(
    val id: String = "",
    val feedItemId: String = "",
    val userId: String = "",
    val content: UserContent? = null,
    val created: EpochTimestamp = EpochTimestamp(0.0),
    val acl: Acl? = null,
)
