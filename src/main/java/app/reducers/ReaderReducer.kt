package app.reducers

import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.flux.states.ReaderSelection
import com.garvira.android.flux.states.ReaderState
import com.garvira.android.flux.states.merge
import com.garvira.android.models.SentenceSearchResult
import java.util.UUID
import tw.geothings.rekotlin.Action

/**
 * Opening a form starts a reading session (a new session id) on it, in the reading context given
 * or the one held; what belonged to another form (segmentation, position, assets) is dropped.
 * Closing keeps only what outlives a book: the settings, the pings not sent, the reading context
 * and the recent queries. A fetched asset is kept by id, and gives the segmentation read (as does
 * the open form's fetched segmentation). The
 * selection gives the selected text and, for sentences, their ref. A search's query is kept when it
 * is asked, and a page of its results placed at its offset (at offset 0 it replaces them); recent
 * queries are newest first, each once.
 */
fun readerReducer(action: Action, state: AppState): ReaderState {
    val reader = state.reader
    val search = reader.search
    return when (action) {
        is ReaderActions.Open -> {
            val sameForm = reader.formId == action.formId
            ReaderState(
                formId = action.formId,
                segmentationId = reader.segmentationId.takeIf { sameForm },
                readingContext = action.readingContext ?: reader.readingContext,
                sessionIdentifier = UUID.randomUUID().toString(),
                settings = reader.settings,
                navigationStack = if (sameForm) reader.navigationStack else ReaderState.NavigationStack(),
                assets = if (sameForm) reader.assets else emptyMap(),
                archivedPings = reader.archivedPings,
                search = ReaderState.Search(recentQueries = search.recentQueries),
            )
        }
        is ReaderActions.Close -> ReaderState(
            readingContext = reader.readingContext,
            settings = reader.settings,
            archivedPings = reader.archivedPings,
            search = ReaderState.Search(recentQueries = search.recentQueries),
        )
        is ReaderActions.SetReadingContext -> reader.copy(readingContext = action.readingContext)
        is ReaderActions.SetCurrentPosition -> reader.copy(navigationStack = reader.navigationStack.copy(currentPosition = action.position))
        is ReaderActions.SetCurrentPageInfo -> reader.copy(currentPageInfo = action.pageInfo)
        is ReaderActions.SetAsset ->
            if (action.error != null || action.asset.formId != reader.formId) reader
            else reader.copy(assets = reader.assets + (action.asset.assetId to action.asset), segmentationId = action.segmentation.id)
        is SegmentationsRequests.Fetch.Success ->
            if (action.formId == reader.formId) reader.copy(segmentationId = action.segmentation.id) else reader
        is ReaderActions.SetSelection -> reader.copy(
            selection = action.selection,
            selectedText = action.selection?.text,
            selectedQuoteRef = (action.selection as? ReaderSelection.Sentence)?.quoteRef,
        )
        is ReaderActions.DeselectAll -> reader.copy(selection = null, selectedText = null, selectedQuoteRef = null)
        is ReaderActions.HideChrome -> reader.copy(isChromeVisible = false)
        is ReaderActions.ShowChrome -> reader.copy(isChromeVisible = true)
        is ReaderActions.SetTranslationKey -> reader.copy(translationKey = action.translationKey)
        is ReaderActions.ShowSettingsPanel -> reader.copy(isSettingsPanelVisible = true)
        is ReaderActions.HideSettingsPanel -> reader.copy(isSettingsPanelVisible = false)
        is ReaderActions.SetSettings -> reader.copy(settings = action.settings)
        is ReaderActions.ArchivePing -> reader.copy(archivedPings = reader.archivedPings + (action.segmentationId to action.ping))
        is ReaderActions.OpenSearchPanel -> reader.copy(search = search.copy(isOpened = true))
        is ReaderActions.CloseSearchPanel -> reader.copy(search = search.copy(isOpened = false))
        is ReaderActions.AddRecentQuery ->
            if (action.query.isBlank()) reader
            else reader.copy(search = search.copy(recentQueries = listOf(action.query) + (search.recentQueries - action.query)))
        is ReaderActions.ClearRecentQueries -> reader.copy(search = search.copy(recentQueries = emptyList()))
        is ReaderActions.ClearSearchResults -> reader.copy(search = search.copy(results = PagedData()))
        is ReaderRequests.SearchSentences -> reader.copy(search = search.copy(query = action.query))
        is ReaderRequests.SearchSentences.Success -> reader.copy(
            search = search.copy(results = merge(search.results, action.results, action.offset, SentenceSearchResult(), action.totalCount))
        )
        else -> reader
    }
}
