package com.garvira.android.models

/** A book: the work, of which each edition or medium is a Form. */
data class Book(
    val id: String = "",
    val averageRating: Float? = null,
    val forms: Forms? = null,
) {
    /** firstFormAvailable is the id of the form to open for the book. */
    data class Forms(val firstFormAvailable: String? = null)
}
