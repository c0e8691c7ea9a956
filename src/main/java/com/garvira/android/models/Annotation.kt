package com.garvira.android.models

/** A note a user wrote or recorded on a quote. */
data class Annotation(
    val id: String = "",
    val quoteId: String = "",
    val user: User = User(),
    val content: UserContent = UserContent.Unknown,
    val created: EpochTimestamp = EpochTimestamp(0.0),
    val acl: Acl? = null,
)
