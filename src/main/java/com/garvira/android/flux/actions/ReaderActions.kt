package com.garvira.android.flux.actions

import asset.Asset
import com.garvira.android.features.reader.ReaderSettings
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.PostingContext
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Segmentation
import com.garvira.android.flux.states.ReaderPageInfo
import com.garvira.android.flux.states.ReaderSelection
import tw.geothings.rekotlin.Action

/** The open book: what is read, where, in which reading context, and the reader's panels. */
object ReaderActions {
    /** Opens form [formId]; without a [readingContext], readerMiddleware takes the current group's or course's. */
    data class Open(val formId: String, val readingContext: ReadingContext? = null) : Action
    class Close : Action

    data class SetReadingContext(val readingContext: ReadingContext) : Action
    data class SetCurrentPosition(val position: ReaderPosition) : Action
    /** The first and last sentence of the page shown, or null for a page not made of sentences. */
    data class SetCurrentPageInfo(val pageInfo: ReaderPageInfo?) : Action
    /** Asset [asset] of [segmentation] was fetched (ReaderRequests.FetchAsset). */
    data class SetAsset(val asset: Asset, val segmentation: Segmentation, val error: Throwable?) : Action

    data class SetSelection(val selection: ReaderSelection?) : Action
    class DeselectAll : Action
    class HideChrome : Action
    class ShowChrome : Action

    class ShowSettingsPanel : Action
    class HideSettingsPanel : Action
    data class SetSettings(val settings: ReaderSettings) : Action

    /** The dictionary's languages or text changed; readerMiddleware asks for the translation. */
    data class SetTranslationKey(val translationKey: DictionaryKey.Translation, val postingContext: PostingContext?) : Action

    /** Records that sentence [sentenceId] is being read. */
    data class CreateAndPostCurrentPing(val sentenceId: Int) : Action
    /** The last ping of segmentation [segmentationId]: where the reader reopens it. */
    data class ArchivePing(val segmentationId: String, val ping: com.garvira.android.models.ReaderPing) : Action

    class OpenSearchPanel : Action
    class CloseSearchPanel : Action
    data class AddRecentQuery(val query: String) : Action
    class ClearRecentQueries : Action
    class ClearSearchResults : Action
}
