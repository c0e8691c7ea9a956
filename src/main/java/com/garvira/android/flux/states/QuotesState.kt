package com.garvira.android.flux.states

import com.garvira.android.models.PostingContext
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserHighlight

/**
 * Quotes as seen from each reading context: what others did with a quote (annotations,
 * highlights, their counts) depends on who the user reads with, so each context keeps its own
 * [Namespace], under its header value (ReadingContext.headerValue).
 */
data class QuotesState(
    val namespaces: Map<String, Namespace> = emptyMap(),
) {
    /**
     * Quotes by id and by ref; for each quote id its annotation ids, its highlights and their
     * counts.
     */
    data class Namespace(
        val quotesById: Map<String, Quote> = emptyMap(),
        val quotesByRef: Map<QuoteRef, Quote> = emptyMap(),
        val annotationsForQuote: Map<String, List<String>> = emptyMap(),
        val highlightsForQuote: Map<String, List<UserHighlight>> = emptyMap(),
        val annotationCountsById: Map<String, Int> = emptyMap(),
        val highlightCountsById: Map<String, Int> = emptyMap(),
    )

    /** The namespace of [readingContext]; no context is the default one. */
    fun ns(readingContext: ReadingContext?): Namespace =
        namespaces[key(readingContext)] ?: Namespace()

    /** The namespace of the context a post made in [postingContext] is read in. */
    fun ns(postingContext: PostingContext): Namespace = ns(postingContext.asReadingContext)

    /** This state with the namespace of [readingContext] changed by [change]. */
    fun withNs(readingContext: ReadingContext?, change: (Namespace) -> Namespace): QuotesState =
        copy(namespaces = namespaces + (key(readingContext) to change(ns(readingContext))))

    companion object {
        fun key(readingContext: ReadingContext?): String = (readingContext ?: ReadingContext.DEFAULT).headerValue
    }
}
