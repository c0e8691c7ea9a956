package com.garvira.android.models

/** A user's review of a book: a rating, and optionally a title and content. */
data class Review(
    val id: String = "",
    val bookId: String = "",
    val userId: String = "",
    val rating: Float = 0f,
    val title: String? = null,
    val content: UserContent? = null,
    /** The emoji characters reacted with. */
    val reactions: List<String>? = null,
    val published: EpochTimestamp? = null,
)
