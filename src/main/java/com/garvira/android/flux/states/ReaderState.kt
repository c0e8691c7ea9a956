package com.garvira.android.flux.states

import asset.Asset
import com.garvira.android.features.reader.ReaderSettings
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReaderPing
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.SentenceSearchResult
import persistence.PersistenceExcluded

/**
 * The reader: the form and segmentation open ([formId], [segmentationId]) in [readingContext],
 * the session ([sessionIdentifier]) its pings are sent under, where the user is
 * ([navigationStack], [currentPageInfo]), what is selected, what the chrome shows, the assets
 * fetched by asset id, the text being translated ([translationKey]), and the search inside the book. [settings] and [archivedPings] (the pings
 * not sent yet, by segmentation id) are kept across starts.
 */
data class ReaderState(
    val formId: String? = null,
    val segmentationId: String? = null,
    val readingContext: ReadingContext? = null,
    val sessionIdentifier: String? = null,
    val settings: ReaderSettings = ReaderSettings(),
    val navigationStack: NavigationStack = NavigationStack(),
    val currentPageInfo: ReaderPageInfo? = null,
    val selection: ReaderSelection? = null,
    val selectedText: String? = null,
    val selectedQuoteRef: QuoteRef? = null,
    val isChromeVisible: Boolean = true,
    val isSettingsPanelVisible: Boolean = false,
    @PersistenceExcluded val assets: Map<String, Asset> = emptyMap(),
    val archivedPings: Map<String, ReaderPing> = emptyMap(),
    val search: Search = Search(),
    @PersistenceExcluded val translationKey: DictionaryKey.Translation? = null,
) {
    /** Where the reader stands. */
    data class NavigationStack(val currentPosition: ReaderPosition? = null)

    /** The search inside the book: its panel, query, results and recent queries (kept across starts). */
    data class Search(
        val isOpened: Boolean = false,
        val query: String = "",
        val results: PagedData<SentenceSearchResult> = PagedData(),
        val recentQueries: List<String> = emptyList(),
    )
}
