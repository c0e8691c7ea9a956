/*
 * Holds what is needed to edit one highlight, with nullable color, quote, form and session fields
 * plus a required reading context and two flags.
 */
package com.garvira.android.components

import com.garvira.android.models.Highlight
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext

data class HighlightEditState(
    val currentColor: Highlight.Color?,
    val quoteId: String?,
    val quoteRef: QuoteRef?,
    val formId: String?,
    val readingContext: ReadingContext,
    val sessionId: String?,
    val isArchived: Boolean,
    val isUserConnected: Boolean,
) {
    /**
     * The string starts with Data rather than the class name.
     */
    override fun toString(): String =
        "Data(currentColor=$currentColor, quoteId=$quoteId, quoteRef=$quoteRef, formId=$formId, " +
            "readingContext=$readingContext, sessionId=$sessionId, isArchived=$isArchived, " +
            "isUserConnected=$isUserConnected)"
}
