package com.garvira.android.network.models

import com.garvira.android.models.RawUserContent

/** A book review: the rating and, when written, a title, text and the emoji characters reacted with. */
data class ReviewBody(
    val rating: Int,
    val title: String? = null,
    val content: RawUserContent? = null,
    val reactions: List<String>? = null,
)
