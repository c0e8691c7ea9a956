/*
 * Fills a recycled search-result row with a matched quote: title, first author, quoted sentence
 * and cover thumbnail, plus an optional click handler. bindSearchResult and clearView both start
 * by wiping the row through resetViews, so nothing from an earlier binding carries over. fillViews
 * then sets only what the current data provides. A click calls dispatchQuoteClick, which rebuilds
 * a QuoteRef from the same searchResult and passes it with the row's context to data.onClick.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.auth.AppDependencies
import com.garvira.android.extensions.emphasizedText
import com.garvira.android.extensions.loadUrlThumbnail
import com.garvira.android.extensions.withUnderlinedPrefix
import com.garvira.android.models.QuoteRef
import app.resources.StringIds
import app.resources.ViewIds

fun bindSearchResult(
    view: View,
    data: SentenceSearch.SentenceSearchData,
) {
    fillViews(view, data)
}

fun clearView(view: View) {
    resetViews(view)
}

/**
 * Runs before every fill as well as on clear. Cancelling the pending thumbnail request before
 * blanking the cover keeps a late load from landing on a row that now shows different data.
 */
private fun resetViews(view: View) {
    view.setOnClickListener(null)
    view.findViewById<TextView>(ViewIds.titleView).text = ""
    view.findViewById<TextView>(ViewIds.authorView).text = ""
    view.findViewById<TextView>(ViewIds.quoteView).text = ""
    AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(ViewIds.coverView))
    view.findViewById<ImageView>(ViewIds.coverView).setImageResource(0)
}

private fun fillViews(
    view: View,
    data: SentenceSearch.SentenceSearchData,
) {
    resetViews(view)

    // With no searchResult the row stays in its cleared state: blank text, no cover and no click
    // listener.
    val searchResult = data.searchResult ?: return

    // The listener is attached only when a callback exists, so rows without one stay non-clickable
    // after the reset.
    if (data.onClick != null) {
        view.setOnClickListener { v ->
            dispatchQuoteClick(data, view, v)
        }
    }

    view.findViewById<TextView>(ViewIds.titleView).text =
        emphasizedText(searchResult.form.title)
    // Only the first author is shown. The field is hidden, not just blanked, when there is no
    // author or the author has no name.
    val author = searchResult.form.authors.firstOrNull()
    val authorName = author?.name
    if (author != null && authorName != null) {
        view.findViewById<TextView>(ViewIds.authorView).visibility = View.VISIBLE
        view.findViewById<TextView>(ViewIds.authorView).text =
            withUnderlinedPrefix(authorName)
    } else {
        view.findViewById<TextView>(ViewIds.authorView).visibility = View.GONE
        view.findViewById<TextView>(ViewIds.authorView).text = ""
    }
    // searchResult.text is placed into the quotedText string resource as its format argument
    // before emphasis is applied.
    view.findViewById<TextView>(ViewIds.quoteView).text =
        emphasizedText(
            view.context.getString(
                StringIds.quotedText,
                searchResult.text,
            ),
        )
    // Without an image URL the cover keeps the empty resource set by resetViews.
    searchResult.form.image?.let { image ->
        AppDependencies.requireUserSession().loadUrlThumbnail(image).into(
            view.findViewById<ImageView>(ViewIds.coverView),
        )
    }
}

private fun dispatchQuoteClick(
    data: SentenceSearch.SentenceSearchData,
    view: View,
    it: View,
) {
    // The QuoteRef is built from the form id, segmentation and sentence, and its text is set after
    // construction through apply.
    data.onClick?.invoke(
        view.context,
        QuoteRef(
            data.searchResult!!.form.id,
            data.searchResult!!.segmentation,
            data.searchResult!!.sentence,
        ).apply {
            text = data.searchResult!!.text
        },
    )
}
