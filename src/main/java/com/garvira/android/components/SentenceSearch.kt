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
            context.openQuote(QuoteFragment.Origin.Feed, quoteRef = quoteRef)
        }
    }

    class SentenceCell(
        private val data: Data
    ) : ViewEpoxyModel<Data>(R.layout.item_sentence_search) {

        init {
            id("SentenceCell", tag.toString())
        }

        override fun getTag(): Data = data

        override fun bind(view: View) {
            super.bind(view)
            view.bindSearchResult(tag)
        }

        /**
         * The view is cleared before the base unbind so a recycled view shows nothing from this
         * result.
         */
        override fun unbind(view: View) {
            view.clearView()
            super.unbind(view)
        }
    }

    data class Data(
        val searchResult: SentenceSearchResult?
    ) {
        /**
         * Declared in the body, so it is excluded from equals, hashCode, copy and toString. Two
         * Data with different handlers compare equal.
         */
        var onClick: (Context.(QuoteRef) -> Unit) = { SentenceSearch.defaultOnClick(this, it) }
    }
}
