package app.reducers

import com.garvira.android.extensions.overwriteAt
import com.garvira.android.flux.actions.AnnotationsActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.QuotesActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.QuotesState
import com.garvira.android.models.PostingContext
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import tw.geothings.rekotlin.Action

/**
 * What is learnt about quotes goes into the namespace of the reading context it was learnt in.
 * Quotes are kept by id and by ref (form, segmentation, sentence); counts by quote id are replaced
 * by the newer ones; a page of a quote's annotation ids is placed at its offset ("" where a page is
 * missing). An annotation posted on a quote joins the quote's annotations in the context it was
 * posted in (in place of its local id, when that is held), and a note posted outside a course or
 * school joins the "everybody" context too, which holds all such notes one may see; one held under
 * neither id adds one to the quote's count. A sign-out forgets all.
 */
fun quotesReducer(action: Action, state: AppState): QuotesState {
    val quotes = state.quotes
    return when (action) {
        is QuotesActions.UpdateQuotes -> quotes.withNs(action.readingContext) { ns ->
            val withIds = action.quotes.filter { it.id != null }
            val refs = action.quotes.mapNotNull { quote ->
                val formId = quote.formId ?: action.formId
                val segmentationId = quote.segmentationId ?: action.segmentationId
                if (formId == null || segmentationId == null) null else QuoteRef(formId, segmentationId, quote.sentenceId) to quote
            }
            ns.copy(quotesById = ns.quotesById + withIds.associateBy { it.id!! }, quotesByRef = ns.quotesByRef + refs)
        }
        is QuotesActions.UpdateAnnotationCounts -> quotes.withNs(action.readingContext) {
            it.copy(annotationCountsById = it.annotationCountsById + action.counts)
        }
        is QuotesActions.UpdateHighlightCounts -> quotes.withNs(action.readingContext) {
            it.copy(highlightCountsById = it.highlightCountsById + action.counts)
        }
        is QuotesActions.UpdateHighlightsForQuote -> quotes.withNs(action.readingContext) {
            it.copy(highlightsForQuote = it.highlightsForQuote + (action.quoteId to action.highlights))
        }
        is QuotesActions.UpdateAnnotationsForQuote -> quotes.withNs(action.readingContext) { ns ->
            val ids = ns.annotationsForQuote[action.quoteId].overwriteAt(action.annotationIds, action.offset, "")
            ns.copy(
                annotationsForQuote = ns.annotationsForQuote + (action.quoteId to ids),
                annotationCountsById = action.totalCount?.let { ns.annotationCountsById + (action.quoteId to it) } ?: ns.annotationCountsById,
            )
        }
        is AnnotationsActions.PostAnnotation -> listOf(action.postingContext.asReadingContext, ReadingContext.Everybody)
            .take(if (action.postingContext is PostingContext.Global) 2 else 1).distinct().fold(quotes) { acc, context -> acc.withNs(context) { ns ->
            val held = ns.annotationsForQuote[action.quoteId].orEmpty()
            val isNew = action.annotation.id !in held && (action.localId == null || action.localId !in held)
            val annotationIds = held.filter { it != action.localId && it != action.annotation.id } + action.annotation.id
            ns.copy(
                annotationsForQuote = ns.annotationsForQuote + (action.quoteId to annotationIds),
                annotationCountsById = if (!isNew) ns.annotationCountsById
                else ns.annotationCountsById + (action.quoteId to (ns.annotationCountsById[action.quoteId] ?: 0) + 1),
            )
        } }
        is AuthActions.Logout -> QuotesState()
        else -> quotes
    }
}
