package pager

import android.graphics.RectF
import androidx.core.text.HtmlCompat
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.Segmentation
import com.garvira.gutenberg.CFI
import com.garvira.gutenberg.ContentElement
import com.garvira.gutenberg.ContentMetadata

/**
 * Cuts a book into pages: the text of each asset of [assetIds] (in spine order) is split into
 * sentences, numbered from the asset's firstSentenceId in [segmentation], and the sentences are
 * laid on pages of at most [charsPerPage] characters (a longer sentence gets a page of its own).
 */
class Framer(
    override val segmentation: Segmentation,
    private val assetIds: List<String>,
    private val charsPerPage: Int,
) : SegmentationSource {

    /** The framed assets, by asset id. */
    val metadata = mutableMapOf<String, ContentMetadata>()

    /** Frames one asset from its (X)HTML content. */
    fun frameAsset(assetId: String, html: String) {
        val resource = segmentation.resources[assetId]
        val sentences = splitSentences(htmlToText(html))
        val firstId = resource?.firstSentenceId ?: 0
        val lastId = resource?.lastSentenceId
        val assetIndex = segmentation.spine.indexOf(assetId)

        var page = 0
        var pageChars = 0
        val elements = sentences.mapIndexed { i, text ->
            if (pageChars > 0 && pageChars + text.length > charsPerPage) {
                page += 1
                pageChars = 0
            }
            pageChars += text.length + 1
            // Sentences beyond the asset's last id keep the last id, so every one stays reachable.
            val sentenceId = (firstId + i).let { if (lastId != null) minOf(it, lastId) else it }
            ContentElement.Sentence(
                elementId = null,
                startCFI = CFI(listOf(assetIndex, i), 0),
                endCFI = CFI(listOf(assetIndex, i), text.length),
                sentenceId = sentenceId,
                firstPageIndex = page,
                lastPageIndex = page,
                rects = listOf(RectF(0f, 0f, 0f, 0f)),
                text = text,
            )
        }
        metadata[assetId] = ContentMetadata(
            pageWidth = 0f,
            pageHeight = 0f,
            pageCount = if (elements.isEmpty()) 0 else page + 1,
            sentences = elements,
            hyperlinks = emptyList(),
            interactives = emptyList(),
            anchors = emptyList(),
        )
    }

    /** The pages made by the last [buildPages]. */
    var pages: PageStack? = null
        private set

    /** Makes the pages of every framed asset, in spine order. */
    fun buildPages(): PageStack = PageStack { stack ->
        val pages = mutableListOf<PageStack.PageItem>()
        for (assetId in assetIds) {
            val meta = metadata[assetId] ?: continue
            for (pageIndex in 0 until meta.pageCount) {
                pages += SentencePage(stack, pages.size, assetId, pageIndex, meta)
            }
        }
        pages
    }.also { pages = it }

    /** The page that holds the position's sentence, or null when it is not framed yet. */
    fun locate(position: ReaderPosition): PageStack.PageItem? {
        val items = pages?.items ?: return null
        return items.firstOrNull { page ->
            page is SentencePage && page.sentences.any { it.sentenceId == position.sentenceId }
        }
    }

    companion object {
        // A paragraph's end ends its sentence too, as after a closing quote ("...at last?"\n\n).
        private val SENTENCE_END = Regex("(?<=[.!?\u2026])\\s+|\\n\\s*\\n")
        private val HEAD = Regex("(?is)<head.*?</head>")

        fun htmlToText(html: String): String =
            HtmlCompat.fromHtml(HEAD.replace(html, ""), HtmlCompat.FROM_HTML_MODE_LEGACY).toString()

        /** Splits text into sentences after ., !, ? or an ellipsis and at paragraph ends; blank pieces are dropped. */
        fun splitSentences(text: String): List<String> =
            text.split(SENTENCE_END).map { it.replace(Regex("\\s+"), " ").trim() }.filter { it.isNotEmpty() }
    }
}
