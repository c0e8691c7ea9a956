package com.garvira.android.flux.states

import com.garvira.android.models.BookmarkedForm
import com.garvira.android.models.Bookmark

/** The user's bookmarks of each form, by form id, and the forms the user bookmarked. */
data class BookmarksState(
    val formBookmarks: Map<String, PagedData<Bookmark>> = emptyMap(),
    val bookmarkedForms: PagedData<BookmarkedForm> = PagedData(),
)
