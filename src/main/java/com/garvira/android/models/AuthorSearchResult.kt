/*
 * A hit among author search results, with the author's name and image.
 */
package com.garvira.android.models

data class AuthorSearchResult(
    val id: String = "",
    val name: String = "",
    val image: String? = null,
)
