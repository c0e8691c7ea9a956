/*
 * A form as search returns it; with no image it shows Form's default image.
 */
package com.garvira.android.models

data class FormSearchResult(
    val id: String = "",
    val title: String = "",
    val authors: List<Author> = emptyList(),
    val image: String? = null,
) {
    val imageUrlOrDefault: String
        get() = image ?: Form.DEFAULT_IMAGE
}
