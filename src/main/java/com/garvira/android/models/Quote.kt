package com.garvira.android.models

/**
 * A sentence of a form that users interacted with. id is null until the server has it; position is
 * where the sentence lies in the form, from 0 to 1. For audiobooks, audio is the span in seconds
 * and asset the part of the spine it is in.
 */
data class Quote(
    val id: String? = null,
    val formId: String? = null,
    val segmentationId: String? = null,
    val sentenceId: Int = 0,
    val text: String? = null,
    val slug: String? = null,
    val position: Double? = null,
    val authors: List<Author>? = null,
    val asset: Asset? = null,
    val audio: Audio? = null,
    /** The user's own highlight of the quote, if any. */
    val me: Highlight? = null,
) {
    data class Asset(val title: String? = null, val spineIndex: Int? = null)

    data class Audio(val start: Float = 0f, val end: Float = 0f)
}
