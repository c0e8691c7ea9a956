/*
 * Gives per-page views of a document's sentences, hyperlinks, interactive areas and anchors, whose
 * rects share one coordinate space in which page i spans x from i * pageWidth to (i + 1) *
 * pageWidth. Per-page lookups clip each element's rects to the page and make them page-relative.
 * Sentence lookups by page use two maps that are built lazily on first use. scaled returns a
 * resized copy, and that copy builds its own maps again.
 */
package com.garvira.gutenberg

import android.graphics.RectF
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ContentMetadata(
    val pageWidth: Float,
    val pageHeight: Float,
    val pageCount: Int,
    val sentences : List<ContentElement.Sentence>,
    val hyperlinks : List<ContentElement.Hyperlink>,
    val interactives : List<ContentElement.Interactive>,
    val anchors: List<ContentElement.Anchor>,
) {

    /**
     * Guards the one-time build of the two maps below; as a transient field it is kept out of
     * serialization, so every instance, including one made by copy or scaled, starts unindexed.
     */
    @Transient
    private var indexed = false

    // Page index -> index in sentences of the first / last sentence on that page
    @Transient
    private lateinit var firstSentencesMap: Map<Int, Int>
    @Transient
    private lateinit var lastSentencesMap: Map<Int, Int>

    /**
     * Page rect in the shared coordinate space, e.g. with pageWidth 100 and pageHeight 150, page 2
     * is (200, 0, 300, 150).
     */
    private fun Int.pageRect(): RectF {
        val left = this * pageWidth
        return RectF(left, 0f, pageWidth + left, pageHeight)
    }

    @Synchronized
    fun buildPageIndex() {
        if(indexed) return
        // groupBy keeps list order, so first() is the earliest sentence whose firstPageIndex is
        // this page, and indexOf turns it back into a position in sentences.
        firstSentencesMap = sentences.groupBy { it.firstPageIndex }.filterValues{ it.isNotEmpty() }
            .mapValues { sentences.indexOf(it.value.first()) }
        lastSentencesMap = sentences.groupBy { it.lastPageIndex }.filterValues{ it.isNotEmpty() }
            .mapValues { sentences.indexOf(it.value.last()) }
        indexed = true
    }

    /**
     * With startsOnPage false, an earlier sentence that ends on this page wins, e.g. if sentence 4
     * spans pages 2–3 and sentence 5 is the first to start on page 3, page 3 yields sentence 4;
     * only the one preceding sentence is checked.
     */
    fun firstSentenceOnPage(pageIndex: Int, startsOnPage: Boolean = true) : ContentElement.Sentence? {
        buildPageIndex()
        return firstSentencesMap[pageIndex]?.let {
            sentences[when {
                startsOnPage || it < 1 || sentences[it-1].lastPageIndex != pageIndex -> it
                else -> it - 1
            }]
        }
    }
    /**
     * Mirror of firstSentenceOnPage: with endsOnPage false, the next sentence is returned if it
     * starts on this page and so runs past it; null if no sentence ends on the page.
     */
    fun lastSentenceOnPage(pageIndex: Int, endsOnPage: Boolean) : ContentElement.Sentence? {
        buildPageIndex()
        return lastSentencesMap[pageIndex]?.let {
            sentences[when {
                endsOnPage || it + 1 >= sentences.size || sentences[it+1].firstPageIndex != pageIndex -> it
                else -> it + 1
            }]
        }
    }
    fun findSentenceById(sentenceId: Int): ContentElement.Sentence? {
        return sentences.find { it.sentenceId == sentenceId }
    }

    fun getHyperlinksOnPage(pageIndex: Int): List<ContentElement.Hyperlink> {
        // Elements with no rect on the page are dropped; the others keep only clipped rects, e.g.
        // rect x 250..350 on page 2 (width 100) becomes 50..100.
        val pageRect = pageIndex.pageRect()
        return hyperlinks.mapNotNull { hyperlink ->
            hyperlink.copy(
                rects = clipRects(hyperlink.rects, pageRect).ifEmpty { return@mapNotNull null }
            )
        }
    }
    fun getInteractivesOnPage(pageIndex: Int): List<ContentElement.Interactive> {
        val pageRect = pageIndex.pageRect()
        return interactives.mapNotNull { interactive ->
            interactive.copy(
                rects = clipRects(interactive.rects, pageRect).ifEmpty { return@mapNotNull null }
            )
        }
    }
    fun getSentencesOnPage(pageIndex: Int): List<ContentElement.Sentence> {
        val pageRect = pageIndex.pageRect()
        return sentences.mapNotNull { sentence ->
            sentence.copy(
                rects = clipRects(sentence.rects, pageRect).ifEmpty { return@mapNotNull null }
            )
        }
    }

    /**
     * Non-positive factors return this unchanged; otherwise page size and every element are scaled
     * by the same factors.
     */
    fun scaled(scaleX: Float, scaleY: Float): ContentMetadata {
        if(scaleX <= 0f || scaleY <= 0f) return this
        val newWidth = pageWidth * scaleX
        val newHeight = pageHeight * scaleY
        return copy(
            pageWidth = newWidth,
            pageHeight = newHeight,
            sentences = sentences.map { it.scaled(scaleX, scaleY) },
            hyperlinks = hyperlinks.map { it.scaled(scaleX, scaleY) },
            interactives = interactives.map { it.scaled(scaleX, scaleY) },
            anchors = anchors.map { it.scaled(scaleX, scaleY) },
        )
    }
    companion object {
        // Clips copies of the rects to the area and makes them relative to its top-left corner;
        // rects outside the area are dropped.
        private fun clipRects(
            rects: Collection<RectF>, area: RectF
        ): List<RectF> = rects.mapNotNull {
            val clipped = RectF(it)
            if(clipped.intersect(area)) {
                clipped.apply { offset(-area.left, -area.top) }
            } else null
        }

    }
}
