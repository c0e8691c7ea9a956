/*
 * Shows the annotations the store lists for a quote, each as an annotation view, and re-renders
 * through a connected Epoxy controller as the store changes. The quote is found from the quoteId
 * field, then the arguments' id, then the arguments' ref looked up through
 * state.quotes.ns(readingContext). That order is checked again on each use. onStart fetches the
 * annotations once an id resolves. A reply hands a draft to the parent QuoteFragment, and a delete
 * dispatches a request for the quote resolved at the moment of the tap.
 */
package com.garvira.android.features.quote

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.AnnotationView
import com.garvira.android.features.quote.QuoteTabArguments.quoteId
import com.garvira.android.features.quote.QuoteTabArguments.quoteRef
import com.garvira.android.features.quote.QuoteTabArguments.readingContext
import com.garvira.android.features.quote.QuoteTabArguments.sessionId
import com.garvira.android.features.quote.QuoteTabArguments.userReport
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserReport
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.CoroutineFragment

/**
 * The quote screen's Annotations tab: the notes written on the quote, newest first as the server
 * sends them. A reply puts a mention of the note's author in the quote screen's note field.
 */
class QuoteAnnotationsFragment : CoroutineFragment() {

    /**
     * The quote id the quote screen learnt after this tab was made (a quote opened by its ref gets
     * its id once fetched); it wins over the id of the arguments.
     */
    var quoteId: String? = null

    /**
     * Lazy, so it is built on first use in onViewCreated and then kept for the fragment's
     * lifetime.
     */
    private val controller by lazy { Controller(this) }

    /**
     * The view is a bare RecyclerView made in code, which is why onViewCreated and onDestroyView
     * cast it back.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).apply {
            layoutManager = UnpredictiveLinearLayoutManager(inflater.context)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (view as RecyclerView).adapter = controller.adapter
    }

    override fun onDestroyView() {
        (view as? RecyclerView)?.adapter = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // If no id resolves yet, for example a ref whose quote is not in the store, nothing is
        // fetched on this start.
        resolveQuoteId(store.state)?.let { id ->
            store.dispatch(QuotesRequests.FetchAnnotationsForQuote(id, readingContext, arguments?.sessionId()))
        }
    }

    /**
     * Without arguments this falls back to ReadingContext.DEFAULT, so lookups and requests always
     * have a context.
     */
    private val readingContext: ReadingContext
        get() = arguments?.readingContext() ?: ReadingContext.DEFAULT

    /** The quote's id: given, in the arguments, or found by its ref once the quote is fetched. */
    private fun resolveQuoteId(state: AppState): String? =
        quoteId ?: arguments?.quoteId() ?: arguments?.quoteRef()?.let {
            state.quotes.ns(readingContext).quotesByRef[it]?.id
        }

    private fun replyTo(annotationId: String, username: String?) {
        (parentFragment as? QuoteFragment)?.setDraft(username?.let { "@$it " }, annotationId)
    }

    private data class Props(val annotationIds: List<String>, val authors: Map<String, String?>)

    private inner class Controller(owner: LifecycleOwner) : BaseConnectedEpoxyController<Props>(owner) {
        override fun mapStateToProps(state: AppState): Props {
            // An unresolved id, or a quote with no entry, gives an empty list, so the tab shows no
            // rows.
            val ids = resolveQuoteId(state)?.let { state.quotes.ns(readingContext).annotationsForQuote[it] }.orEmpty()
            // Authors come from the annotations state; a missing annotation or user maps to null.
            return Props(ids, ids.associateWith { state.annotations.annotations[it]?.user?.username })
        }

        override fun buildModels() {
            val sessionId = arguments?.sessionId()
            val userReport: UserReport? = arguments?.userReport()
            for (annotationId in props.annotationIds) {
                // The user report is attached only to the annotation whose contentId matches;
                // every other row gets null.
                AnnotationView.AnnotationItem(
                    owner,
                    AnnotationView.AnnotationData(
                        annotationId,
                        sessionId,
                        userReport?.takeIf { it.contentId == annotationId },
                        AnnotationView.DisplayMode.FULL
                    ).apply {
                        onReply = { replyTo(annotationId, props.authors[annotationId]) }
                        // The quote id is resolved from the store when delete is tapped, not when
                        // the row was built.
                        onDelete = {
                            resolveQuoteId(store.state)?.let { store.dispatch(AnnotationsRequests.DeleteAnnotation(it, readingContext, annotationId, sessionId)) }
                        }
                    }
                ).addTo(this)
            }
        }
    }

    companion object {
        fun newInstance(
            quoteId: String?,
            quoteRef: QuoteRef?,
            readingContext: ReadingContext,
            sessionId: String?,
            userReport: UserReport?
        ) = QuoteAnnotationsFragment().apply {
            arguments = QuoteTabArguments.create(quoteId, quoteRef, readingContext, sessionId, userReport = userReport)
        }
    }
}
