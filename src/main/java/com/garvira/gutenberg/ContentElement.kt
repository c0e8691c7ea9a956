/*
 * A sealed family of five element kinds found in rendered content, each a data class whose JSON
 * adapter Moshi generates. Every kind carries a start and end CFI, the first and last page index
 * it covers and its rects. Sentence also has an id and optional text, and Hyperlink has a url. All
 * kinds except Word have scaled, which copies the element with its rects run through the private
 * List<RectF>.scaled extension at the end of the file.
 */
package com.garvira.gutenberg

import android.graphics.RectF

import com.squareup.moshi.JsonClass

/**
 * An element found on the rendered content: its CFI range, the pages it spans and its rects on the
 * horizontal page strip (see [ContentMetadata]).
 */
sealed class ContentElement {

    @JsonClass(generateAdapter = true)
    data class Word(
        val elementId: String?,
        val startCFI: CFI,
        val endCFI: CFI,
        val firstPageIndex: Int,
        val lastPageIndex: Int,
        val rects: List<RectF>,
    ) : ContentElement()

    /**
     * text defaults to null, so JSON without a text field still yields a Sentence.
     */
    @JsonClass(generateAdapter = true)
    data class Sentence(
        val elementId: String?,
        val startCFI: CFI,
        val endCFI: CFI,
        val sentenceId: Int,
        val firstPageIndex: Int,
        val lastPageIndex: Int,
        val rects: List<RectF>,
        val text: String? = null,
    ) : ContentElement() {
        /**
         * Only rects change; copy keeps every other field, so ids, CFIs and page indexes stay as
         * read.
         */
        fun scaled(scaleX: Float, scaleY: Float) = copy(rects = rects.scaled(scaleX, scaleY))
    }

    @JsonClass(generateAdapter = true)
    data class Hyperlink(
        val elementId: String?,
        val startCFI: CFI,
        val endCFI: CFI,
        val url: String,
        val firstPageIndex: Int,
        val lastPageIndex: Int,
        val rects: List<RectF>,
    ) : ContentElement() {
        fun scaled(scaleX: Float, scaleY: Float) = copy(rects = rects.scaled(scaleX, scaleY))
    }

    @JsonClass(generateAdapter = true)
    data class Interactive(
        val elementId: String?,
        val startCFI: CFI,
        val endCFI: CFI,
        val firstPageIndex: Int,
        val lastPageIndex: Int,
        val rects: List<RectF>,
    ) : ContentElement() {
        fun scaled(scaleX: Float, scaleY: Float) = copy(rects = rects.scaled(scaleX, scaleY))
    }

    @JsonClass(generateAdapter = true)
    data class Anchor(
        val elementId: String?,
        val startCFI: CFI,
        val endCFI: CFI,
        val firstPageIndex: Int,
        val lastPageIndex: Int,
        val rects: List<RectF>,
    ) : ContentElement() {
        fun scaled(scaleX: Float, scaleY: Float) = copy(rects = rects.scaled(scaleX, scaleY))
    }
}

// New rects with every edge multiplied; the source rects are left intact.
private fun List<RectF>.scaled(scaleX: Float, scaleY: Float): List<RectF> = map {
    // Each edge is scaled on its own axis: RectF(10, 20, 30, 40) with scaleX 2 and scaleY 0.5
    // gives RectF(20, 10, 60, 20).
    RectF(it.left * scaleX, it.top * scaleY, it.right * scaleX, it.bottom * scaleY)
}
