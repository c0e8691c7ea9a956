package com.garvira.android.models

/**
 * One user's activity on a quote in a reading activity: the highlight colour (its name in the API,
 * null when only annotated), and the ids of the annotations, reactions and read alouds.
 */
data class ReadingHighlight(
    val userId: String = "",
    val color: String? = null,
    val annotationsIds: List<String>? = null,
    val reactions: List<String>? = null,
    val readAloudIds: List<String>? = null,
)
