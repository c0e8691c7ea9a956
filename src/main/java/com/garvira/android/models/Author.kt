package com.garvira.android.models

/** An author of a form; role is the contributor role code, such as "E" for an editor. */
data class Author(
    val id: String = "",
    val name: String = "",
    val role: String? = null,
    val image: String? = null,
    val slug: String? = null,
    /** The biography by language tag, such as "en". */
    val biography: Map<String, String>? = null,
)
