package com.garvira.gutenberg

import com.squareup.moshi.JsonClass

/**
 * Holds [PageSize] only: the WebView page renderer itself is not in the tree.
 */
class PageRendererWebView {

    @JsonClass(generateAdapter = true)
    data class PageSize(val pageWidth: Float, val pageHeight: Float)
}
