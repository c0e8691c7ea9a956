package com.garvira.android.components

import android.content.Context
import android.view.View
import app.R
import com.garvira.android.extensions.openQuote
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.ui.base.ViewEpoxyModel

class SentenceSearch {
    companion object {
        fun defaultOnClick(context: Context, quoteRef: QuoteRef) {
            context.openQuote(QuoteFragment.Origin.Feed, ref = quoteRef, readingContext = null)
        }

        /** Opens the quote of a sentence found (the search tabs' name for [defaultOnClick]). */
        fun openSentence(context: Context, quoteRef: QuoteRef) = defaultOnClick(context, quoteRef)

        /** What a tap on a sentence found does, as the "all results" tab calls it. */
        val actions = Actions

        object Actions {
            fun openQuote(context: Context, quoteRef: QuoteRef) = defaultOnClick(context, quoteRef)
        }
    }

    open class SentenceSearchModel(
        private val data: SentenceSearchData
    ) : ViewEpoxyModel(R.layout.item_sentence_search) {

        init {
            id("SentenceCell", tag.toString())
        }

        override val tag: SentenceSearchData
            get() = data

        override fun bind(view: View) {
            super.bind(view)
            bindSearchResult(view, tag)
        }

        /**
         * The view is cleared before the base unbind so a recycled view shows nothing from this
         * result.
         */
        override fun unbind(view: View) {
            clearView(view)
            super.unbind(view)
        }
    }

    /** The same cell under the name the sentences tab uses. */
    class SentenceSearchItem(data: SentenceSearchData) : SentenceSearchModel(data)

    data class SentenceSearchData(
        val result: SentenceSearchResult?
    ) {
        val searchResult: SentenceSearchResult? = result

        /**
         * Declared in the body, so it is excluded from equals, hashCode, copy and toString. Two
         * SentenceSearchData with different handlers compare equal. Null leaves the row without a
         * click listener.
         */
        var onClick: ((Context, QuoteRef) -> Unit)? = { context, quoteRef -> SentenceSearch.defaultOnClick(context, quoteRef) }
    }
}
