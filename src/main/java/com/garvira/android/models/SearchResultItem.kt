package com.garvira.android.models

/** One hit of a search: the id of the object found, and what the search returns of it. */
data class SearchResultItem<T>(val id: String, val result: T)
