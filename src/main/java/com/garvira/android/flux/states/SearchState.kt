package com.garvira.android.flux.states

import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.Group
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult

/**
 * The search screen: the query typed, the recent queries (kept across starts), and the results
 * of each kind by query, a page at a time.
 */
data class SearchState(
    val query: String = "",
    val recentQueries: List<String> = emptyList(),
    val forms: Map<String, PagedData<SearchResultItem<FormSearchResult>>> = emptyMap(),
    val users: Map<String, PagedData<SearchResultItem<UserSearchResult>>> = emptyMap(),
    val authors: Map<String, PagedData<SearchResultItem<AuthorSearchResult>>> = emptyMap(),
    val shelves: Map<String, PagedData<SearchResultItem<Shelf>>> = emptyMap(),
    val groups: Map<String, PagedData<SearchResultItem<Group>>> = emptyMap(),
    val sentences: Map<String, PagedData<SearchResultItem<SentenceSearchResult>>> = emptyMap(),
)
