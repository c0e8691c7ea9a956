package pager

import com.garvira.gutenberg.ContentElement
import com.garvira.gutenberg.ContentMetadata
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/**
 * A page of a reflowable asset, made of whole sentences: page [pageIndex] of the asset [assetId]
 * framed as [metadata]. Its sentences are known as soon as the asset is framed, so the deferred
 * values are already complete.
 */
class SentencePage(
    stack: PageStack?,
    index: Int,
    val assetId: String,
    val pageIndex: Int,
    val metadata: ContentMetadata,
) : PageStack.PageItem(stack, index) {

    val firstSentence: Deferred<ContentElement.Sentence?> =
        CompletableDeferred(metadata.firstSentenceOnPage(pageIndex))

    val lastSentence: Deferred<ContentElement.Sentence?> =
        CompletableDeferred(metadata.lastSentenceOnPage(pageIndex, true))

    /** The sentence a reading position on this page points at: the first one that starts here. */
    val currentSentence: Deferred<ContentElement.Sentence?> get() = firstSentence

    /** Sentences of this page, in order. */
    val sentences: List<ContentElement.Sentence>
        get() = metadata.sentences.filter { pageIndex in it.firstPageIndex..it.lastPageIndex }
}
