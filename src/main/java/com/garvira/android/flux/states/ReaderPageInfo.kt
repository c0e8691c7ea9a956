package com.garvira.android.flux.states

/** The sentences the reader's current page starts and ends with, when the page is made of sentences. */
data class ReaderPageInfo(
    val firstVisibleSentenceId: Int?,
    val lastVisibleSentenceId: Int?,
)
