/*
 * Shows which readers highlighted a quote, grouped by highlight colour, as rows fed by the app
 * store. onStart dispatches a fetch of the quote's highlights. The inner controller maps each new
 * state to a map from colour to user ids and builds one row per colour. The fetch and the display
 * find the quote's id the same way: the id argument if given, otherwise the ref argument looked up
 * in the reading context's quotes. So both always work on the same quote.
 */
package com.garvira.android.features.quote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.features.quote.QuoteTabArguments.quoteId
import com.garvira.android.features.quote.QuoteTabArguments.quoteRef
import com.garvira.android.features.quote.QuoteTabArguments.readingContext
import com.garvira.android.features.reactions.viewHolders.ReactionCrosslineEpoxyModel
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Highlight
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.CoroutineFragment

/**
 * The quote screen's Highlights tab: for each highlight colour, the readers who highlighted the
 * quote with it.
 */
class QuoteHighlightsFragment : CoroutineFragment() {

    /**
     * Lazy, so the controller, owned by this fragment, is made once on first use and outlives each
     * view; onViewCreated attaches its adapter to whichever RecyclerView is current.
     */
    private val controller by lazy { Controller(this) }

    /**
     * Read from the arguments on every access; with no arguments or no stored context it falls
     * back to ReadingContext.DEFAULT.
     */
    private val readingContext: ReadingContext
        get() = arguments?.readingContext() ?: ReadingContext.DEFAULT

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = UnpredictiveLinearLayoutManager(inflater.context)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as RecyclerView).adapter = controller.adapter
    }

    /**
     * Detaching the adapter before the view goes lets the RecyclerView be released while the
     * controller and its adapter stay with the fragment.
     */
    override fun onDestroyView() {
        (view as? RecyclerView)?.adapter = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // When no id can be resolved yet, nothing is fetched on this start.
        resolveQuoteId(store.state)?.let { store.dispatch(QuotesRequests.FetchHighlightsForQuote(it, readingContext)) }
    }

    /**
     * The explicit id wins. A ref yields an id only once that quote is in quotesByRef for this
     * reading context, so until then this returns null.
     */
    private fun resolveQuoteId(state: AppState): String? =
        arguments?.quoteId() ?: arguments?.quoteRef()?.let { state.quotes.ns(readingContext).quotesByRef[it]?.id }

    private inner class Controller(owner: LifecycleOwner) :
        BaseConnectedEpoxyController<Map<Highlight.Color, List<String>>>(owner) {

        /**
         * Example: highlights (yellow, u1), (no colour, u2), (yellow, u3) and (blue, u1) become
         * {yellow: [u1, u3], blue: [u1]}. Highlights without a colour are dropped, and an
         * unresolved quote gives an empty map.
         */
        override fun mapStateToProps(state: AppState): Map<Highlight.Color, List<String>> =
            resolveQuoteId(state)
                ?.let { state.quotes.ns(readingContext).highlightsForQuote[it] }
                .orEmpty()
                .mapNotNull { highlight -> highlight.color?.let { it to highlight.userId } }
                .groupBy({ it.first }, { it.second })

        /**
         * Colours missing from props get no row. groupBy keeps duplicate user ids, which are
         * removed only here, per colour.
         */
        override fun buildModels() {
            // In the colours' own order, each with its readers once.
            Highlight.Color.values().forEach { color ->
                props[color]?.let { userIds ->
                    ReactionCrosslineEpoxyModel(owner, ReactionCrosslineEpoxyModel.Data(color = color, userIds = userIds.distinct()))
                        .addTo(this)
                }
            }
        }
    }

    companion object {
        fun newInstance(
            quoteId: String?,
            quoteRef: QuoteRef?,
            formId: String?,
            readingContext: ReadingContext,
            sessionId: String?
        ) = QuoteHighlightsFragment().apply {
            // formId is passed by name because create lists it after sessionId, with a default.
            arguments = QuoteTabArguments.create(quoteId, quoteRef, readingContext, sessionId, formId = formId)
        }
    }
}
