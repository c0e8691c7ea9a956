package com.garvira.gutenberg

import android.widget.FrameLayout

import androidx.annotation.Keep

import com.squareup.moshi.JsonClass

interface PageRenderer {

    val metadata: ContentMetadata

    /**
     * Render the page described by [params] into [container]
     *
     * @param params the [Params] with more information about the page
     * @param container the view the page is rendered into
     * @param oldPage the previously rendered page
     * @return the rendered page
     */
    suspend fun renderPage(
        params: Params,
        container: FrameLayout,
        oldPage: RenderedPage,
    ): RenderedPage

    @JsonClass(generateAdapter = true)
    @Keep
    data class Params(
        val pageIndex: Int,
        val selectionStartCFI: CFI? = null,
        val selectionEndCFI: CFI? = null,
        val reloadImages: Boolean = false,
    )

    /**
     * A RenderedPage exposes the extracted words, sentences, links and interactive elements of one
     * rendered page.
     */
    interface RenderedPage {
        val words: List<ContentElement.Word>
        val sentences: List<ContentElement.Sentence>
        val text: String
        val hyperlinks: List<ContentElement.Hyperlink>
        val interactives: List<ContentElement.Interactive>
        val isReady: Boolean

        fun scrollTo(x: Float, y: Float, duration: Float)

        fun reset()

        fun release()
    }
}
