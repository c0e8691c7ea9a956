/*
 * Holds a bookmark, an optional reading context and a card-display flag, and prints all three
 * under the name Data.
 */
package com.garvira.android.components

import com.garvira.android.models.Bookmark
import com.garvira.android.models.ReadingContext

data class BookmarkItem(
    val bookmark: Bookmark,
    val readingContext: ReadingContext?,
    val displayAsCard: Boolean
) {
    override fun toString(): String {
        return "Data(bookmark=$bookmark, readingContext=$readingContext, displayAsCard=$displayAsCard)"
    }
}
