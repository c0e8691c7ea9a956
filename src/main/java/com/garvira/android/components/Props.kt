/*
 * Finds a bookmark's quote within the quote namespace of its reading context, then finds that
 * quote's form. Either one is null when it is not loaded in state.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Quote

data class Props(
    val quote: Quote?,
    val form: Form?
) {
    companion object {
        fun create(appState: AppState, data: BookmarkItem): Props {
            val quote = appState.quotes.ns(data.readingContext).quotesById[data.bookmark.quoteId]
            val form = quote?.formId?.let { appState.forms.objects[it] }
            return Props(quote, form)
        }
    }
}
