package com.garvira.android.flux.states

import com.garvira.android.models.AudioContent

/**
 * The recording the user is making in the reader or the feed, if any, and the quote an audio
 * annotation is made on once it is known.
 */
data class AudioContentState(
    val audioContent: AudioContent? = null,
    val quoteId: String? = null,
)
