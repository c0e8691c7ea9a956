package com.garvira.android.models

/**
 * One edition of a book in one medium (epub, pdf, audio), as the API returns it. access, licence,
 * prices, bestPrice and libraryItem are as seen by the current user.
 */
data class Form(
    val id: String = "",
    val title: String = "",
    val shortTitle: String? = null,
    val image: String? = null,
    val authors: List<Author>? = null,
    val language: String? = null,
    val formType: FormType = FormType.UNKNOWN,
    val description: String? = null,
    val publisher: String? = null,
    val publicationDate: EpochTimestamp? = null,
    val isbn: String? = null,
    val extents: Extents? = null,
    val article: Article? = null,
    val uploaded: Uploaded? = null,
    val book: Book = Book(),
    val free: Boolean = false,
    /** True when the current user may read the whole form. */
    val access: Boolean = false,
    /** True when a sample can be read. */
    val sample: Boolean = false,
    /** False when the form can no longer be had. */
    val isAvailable: Boolean = true,
    val licence: FormLicence? = null,
    val prices: List<Price.Store>? = null,
    /** The price the store puts forward for the current user. */
    val bestPrice: Price.Store? = null,
    val libraryItem: LibraryItem? = null,
    /** The part read, from 0 to 1. */
    val readingProgress: Double? = null,
) {
    data class Extents(val pages: Int? = null)

    /** For an uploaded article: the address it came from. */
    data class Article(val source: String? = null)

    data class Uploaded(val kind: UploadedKind? = null)

    val imageUrlOrDefault: String
        get() = image ?: DEFAULT_IMAGE

    companion object {
        const val DEFAULT_IMAGE = "https://assets.example/defaults/book.jpg"
    }
}
