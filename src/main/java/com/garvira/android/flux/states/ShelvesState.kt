package com.garvira.android.flux.states

import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.models.Shelf

/**
 * Shelves by id. For each user: the custom shelves, the shelves last changed, and the forms of
 * each of the user's built-in shelves by slug. For each shelf: its forms. Lists are ids, "" where
 * a page is missing. [sortingShelfParams] holds the order chosen for a shelf, by shelf id (or
 * user id and slug for a built-in one).
 */
data class ShelvesState(
    val objects: Map<String, Shelf> = emptyMap(),
    val customUserShelves: Map<String, PagedData<String>> = emptyMap(),
    val lastModifiedShelves: Map<String, PagedData<String>> = emptyMap(),
    val slugUserShelves: Map<String, Map<Shelf.Slug, PagedData<String>>> = emptyMap(),
    val formIdsInShelf: Map<String, PagedData<String>> = emptyMap(),
    val sortingShelfParams: Map<String, ShelvesRequests.SortingShelvesKey> = emptyMap(),
)
