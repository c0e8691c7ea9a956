package com.garvira.android.models

/** A reply to an annotation. */
data class AnnotationReply(
    val id: String = "",
    val user: User = User(),
    val content: UserContent? = null,
    val created: EpochTimestamp = EpochTimestamp(0.0),
    val acl: Acl? = null,
)
