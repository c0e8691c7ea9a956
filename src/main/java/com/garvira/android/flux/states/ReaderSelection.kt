package com.garvira.android.flux.states

import com.garvira.android.models.QuoteRef

/**
 * What the user has selected on the reader's page. A transient selection is one still being
 * dragged; the selection actions keep showing what they showed before it.
 */
sealed class ReaderSelection {
    abstract val text: String?
    abstract val isTransient: Boolean

    /** Whole sentences, from the first to the last of [quoteRef], reading [text]. */
    data class Sentence(
        val quoteRef: QuoteRef,
        override val text: String?,
        override val isTransient: Boolean = false,
    ) : ReaderSelection()
}
