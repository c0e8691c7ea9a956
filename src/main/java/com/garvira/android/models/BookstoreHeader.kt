package com.garvira.android.models

/** The top of a store page: a title and an image, each shown or not, and a description. */
data class BookstoreHeader(
    val title: Element = Element(),
    val image: Element = Element(),
    val description: String? = null,
) {
    /** value is the title text or the image URL. */
    data class Element(val show: Boolean = false, val value: String = "")
}
