package com.garvira.android.models

/** Where the user was reading: the sentence, and when. Kept per form until it is sent. */
data class ReaderPing(
    val sentenceId: Int = 0,
    val timestamp: EpochTimestamp = EpochTimestamp(0.0),
) {
    /** The body of a reading ping: when (seconds since the epoch) and in which reading session. */
    data class PostBody(val at: Double, val sessionId: String?)
}
