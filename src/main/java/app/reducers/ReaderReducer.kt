package app.reducers

import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderState
import com.garvira.android.flux.states.merge
import com.garvira.android.models.SentenceSearchResult
import tw.geothings.rekotlin.Action

/** A page of the search inside the book is placed at its offset among the results held. */
fun readerReducer(action: Action, state: AppState): ReaderState {
    val reader = state.reader
    return when (action) {
        is ReaderRequests.SearchSentences.Success -> reader.copy(
            search = reader.search.copy(
                results = merge(reader.search.results, action.results, action.offset, SentenceSearchResult(), action.totalCount)
            )
        )
        else -> reader
    }
}
