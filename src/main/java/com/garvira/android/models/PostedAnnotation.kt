package com.garvira.android.models

/** What the server answers to a new annotation: the annotation as stored. */
data class PostedAnnotation(
    val id: String = "",
    val content: UserContent? = null,
    val created: EpochTimestamp = EpochTimestamp(0.0),
    val acl: Acl? = null,
)
