package app.reducers

import com.garvira.android.flux.actions.AnnotationsActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.QuotesState
import tw.geothings.rekotlin.Action

/**
 * An annotation posted on a quote joins the quote's annotations in the context it was posted in
 * (in place of its local id, when that is held); one held under neither id adds one to the
 * quote's count. A sign-out forgets all.
 */
fun quotesReducer(action: Action, state: AppState): QuotesState {
    val quotes = state.quotes
    return when (action) {
        is AnnotationsActions.PostAnnotation -> quotes.withNs(action.postingContext.asReadingContext) { ns ->
            val held = ns.annotationsForQuote[action.quoteId].orEmpty()
            val isNew = action.annotation.id !in held && (action.localId == null || action.localId !in held)
            val annotationIds = held.filter { it != action.localId && it != action.annotation.id } + action.annotation.id
            ns.copy(
                annotationsForQuote = ns.annotationsForQuote + (action.quoteId to annotationIds),
                annotationCountsById = if (!isNew) ns.annotationCountsById
                else ns.annotationCountsById + (action.quoteId to (ns.annotationCountsById[action.quoteId] ?: 0) + 1),
            )
        }
        is AuthActions.Logout -> QuotesState()
        else -> quotes
    }
}
