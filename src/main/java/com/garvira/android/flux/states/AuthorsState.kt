package com.garvira.android.flux.states

import com.garvira.android.models.Author

/** Authors by id, and each author's forms (ids, "" where a page is missing). */
data class AuthorsState(
    val authors: Map<String, Author> = emptyMap(),
    val authorForms: Map<String, PagedData<String>> = emptyMap(),
)
