package com.garvira.android.models

/** A reply to a read aloud. */
data class ReadAloudReply(
    val readAloudReplyId: String = "",
    val readAloudId: String = "",
    val userId: String = "",
    val content: UserContent? = null,
    val created: EpochTimestamp = EpochTimestamp(0.0),
    val acl: Acl? = null,
)
