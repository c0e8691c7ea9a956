/*
 * Maintains the bookmarks slice. Pages fetched per form, and pages of bookmarked forms, are merged
 * into paged lists, and logout resets the slice. Offline-queued requests update it before the
 * server replies. Enqueuing a post appends a pending bookmark built from the request's localId.
 * When Post.Success arrives, the entry whose quoteId equals that localId is swapped for a copy
 * carrying the server's quote id. Batch deletes remove the matching quote ids right away.
 */
package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.BookmarksState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.flux.states.merge
import com.garvira.android.models.Bookmark
import com.garvira.android.models.BookmarkedForm
import com.garvira.android.models.RelativeCount
import tw.geothings.rekotlin.Action

fun bookmarksReducer(action: Action, state: AppState): BookmarksState {
    var newState = state.bookmarks
    when (action) {
        is BookmarksRequests.FetchFromForm.Success -> {
            // merge gets this form's cached list, the new page, its offset, a default Bookmark and
            // the reported total.
            val bookmarks = merge(
                newState.formBookmarks[action.formId],
                action.bookmarks,
                action.offset,
                Bookmark(),
                action.totalCount
            )
            newState = newState.copy(formBookmarks = newState.formBookmarks + (action.formId to bookmarks))
        }

        is BookmarksRequests.FetchBookmarkedForms.Success -> {
            // Each fetched item is wrapped in BookmarkedForm before merging, and BookmarkedForm()
            // is the default element.
            val bookmarks = merge(
                newState.bookmarkedForms,
                action.bookmarkedForms.map { BookmarkedForm(it) },
                action.offset,
                BookmarkedForm(),
                action.totalCount
            )
            newState = newState.copy(bookmarkedForms = bookmarks)
        }

        is AuthActions.Logout -> newState = BookmarksState()

        is OfflineActions.Enqueue -> {
            // Only enqueued bookmark post and batch-delete params change state; any other queued
            // request returns the slice unchanged.
            newState = when (val actionParams = action.actionParams) {
                is BookmarksRequests.FetchQuoteAndPost.Params -> {
                    // Optimistically add bookmark
                    val formId = actionParams.quoteRef.formId
                    // The pending bookmark goes after the cached items. With 3 cached it is merged
                    // at offset 3 and the total becomes eq(4). A form with no cached list gives
                    // offset 0 and total 1.
                    val count = newState.formBookmarks[formId]?.items?.size ?: 0

                    val totalCount = count + 1
                    val bookmarks = newState.formBookmarks +
                            (formId to merge(
                                newState.formBookmarks[formId],
                                listOf(
                                    Bookmark(
                                        actionParams.localId,
                                        actionParams.created
                                    )
                                ),
                                count,
                                Bookmark(),
                                RelativeCount.eq(totalCount)
                            ))

                    newState.copy(formBookmarks = bookmarks)
                }

                is BookmarksRequests.BatchDelete.Params -> {
                    val formId = actionParams.formId
                    val formBookmarksMap = newState.formBookmarks.toMutableMap()
                    val oldBookmarksList = formBookmarksMap[formId]?.items?.toMutableList()
                    // This is null when the form has nothing cached. filterNot keeps only
                    // bookmarks whose quoteId is not in quoteIds.
                    val newBookmarksList = oldBookmarksList?.filterNot { it.quoteId in actionParams.quoteIds }

                    // A null formId leaves the map as it was. Otherwise the list is replaced and
                    // its total reset to the remaining size, so 5 cached minus 2 deleted gives
                    // eq(2).
                    formId?.let {
                        formBookmarksMap[formId] = PagedData(
                            items = newBookmarksList,
                            totalCount = RelativeCount.eq(newBookmarksList?.size ?: 0)
                        )
                    }

                    newState.copy(formBookmarks = formBookmarksMap)
                }

                else -> newState
            }
        }

        is BookmarksRequests.Post.Success -> {
            val formId = action.quote.formId
            val formBookmarksMap = newState.formBookmarks.toMutableMap()
            val oldBookmarksList = formBookmarksMap[formId]?.items?.toMutableList()
            // Finds the pending entry by matching quoteId against the localId the request was
            // enqueued with.
            val oldBookmark = oldBookmarksList?.find { it.quoteId == action.params.localId }
            // Remove old pending bookmark
            oldBookmarksList?.remove(oldBookmark)

            // Add real bookmark
            val quoteId = action.quote.id
            // With no server id or no pending match, nothing is re-added. A found entry comes back
            // at the end of the list, not at its old position.
            if (quoteId != null && oldBookmark != null) {
                oldBookmarksList?.add(oldBookmark.copy(quoteId = quoteId))
            }

            // As with deletes, the total becomes the list's current size, and a null formId skips
            // the write.
            formId?.let {
                formBookmarksMap[formId] = PagedData(
                    items = oldBookmarksList,
                    totalCount = RelativeCount.eq(oldBookmarksList?.size ?: 0)
                )
            }

            newState = newState.copy(formBookmarks = formBookmarksMap)
        }

    }
    return newState
}
