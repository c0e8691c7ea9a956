package com.garvira.android.models

/** The top of a store page: a title, an image and a description, each shown or not. */
data class BookstoreHeader(
    val title: Element = Element(),
    val image: Element = Element(),
    val description: Element? = null,
) {
    /** value is the title text, the image URL or the description's HTML. */
    data class Element(val show: Boolean = false, val value: String = "")
}
