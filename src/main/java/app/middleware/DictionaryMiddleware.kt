/*
 * Turns dictionary bookmark results into follow-up requests and toasts. When a list of bookmarks
 * arrives, from either the user's set or a course's set, the same three steps run on it. Its keys
 * are split by query kind into batched define and translate requests. The user ids across all the
 * bookmarks are gathered into one user fetch. Adding or removing a bookmark shows a success or
 * failure toast. The state getter is never read, and every action is forwarded to `next` last.
 */
package app.middleware

import app.resources.StringIds
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryKey
import tw.geothings.rekotlin.Action

/**
 * The `_` ignores the state getter, because every branch works only from the action itself.
 */
val dictionaryMiddleware: ((Action) -> Unit, () -> AppState?) -> ((Action) -> Unit) -> (Action) -> Unit =
    { dispatch, _ ->
        { next ->
            { action ->

                when (action) {

                    is DictionaryRequests.FetchUserBookmarks.Success -> {

                        // Dictionary-kind keys are sent in batches of at most 100. For example,
                        // 250 such bookmarks give batches of 100, 100 and 50, so three
                        // `BatchDefine` requests. The cast expects a Dictionary query to carry a
                        // `DictionaryKey.Dictionary` key; any other key type would throw.
                        action.bookmarks
                            .filter { it.query is DictionaryBookmark.Query.Dictionary }
                            .map { it.query.key as DictionaryKey.Dictionary }
                            .chunked(100)
                            .forEach { dispatch(DictionaryRequests.BatchDefine(it)) }

                        // Translation keys are batched the same way into `BatchTranslate`;
                        // bookmarks of any other query kind go into neither request.
                        action.bookmarks
                            .filter { it.query is DictionaryBookmark.Query.Translation }
                            .map { it.query.key as DictionaryKey.Translation }
                            .chunked(100)
                            .forEach { dispatch(DictionaryRequests.BatchTranslate(it)) }

                        // A null `userIds` counts as empty, and `toSet` drops ids repeated across
                        // bookmarks. If no id is left, no user fetch is dispatched.
                        action.bookmarks.map { it.userIds ?: emptyList() }
                            .flatten()
                            .toSet()
                            .takeIf { it.any() }
                            ?.let {
                                // All ids go into a single request, unlike the keys, which are
                                // chunked.
                                dispatch(UserRequests.BatchFetch(it.toList()))
                            }

                    }
                    is DictionaryRequests.FetchCourseBookmarks.Success -> {

                        // Course bookmarks go through the same define, translate and user-fetch
                        // steps as the user's own bookmarks.
                        action.bookmarks
                            .filter { it.query is DictionaryBookmark.Query.Dictionary }
                            .map { it.query.key as DictionaryKey.Dictionary }
                            .chunked(100)
                            .forEach { dispatch(DictionaryRequests.BatchDefine(it)) }

                        action.bookmarks
                            .filter { it.query is DictionaryBookmark.Query.Translation }
                            .map { it.query.key as DictionaryKey.Translation }
                            .chunked(100)
                            .forEach { dispatch(DictionaryRequests.BatchTranslate(it)) }

                        action.bookmarks.map { it.userIds ?: emptyList() }
                            .flatten()
                            .toSet()
                            .takeIf { it.any() }
                            ?.let {
                                dispatch(UserRequests.BatchFetch(it.toList()))
                            }

                    }
                    is DictionaryRequests.AddBookmark.Success -> {
                        dispatch(FeedbackAction.ShowToast(textResId = StringIds.addBookmarkSuccess))
                    }
                    is DictionaryRequests.AddBookmark.Failure -> {
                        // Failure toasts pass `duration = 1`, while success toasts keep
                        // `ShowToast`'s default.
                        dispatch(FeedbackAction.ShowToast(textResId = StringIds.addBookmarkFailure, duration = 1))
                    }
                    is DictionaryRequests.RemoveBookmark.Success -> {
                        dispatch(FeedbackAction.ShowToast(textResId = StringIds.removeBookmarkSuccess))
                    }
                    is DictionaryRequests.RemoveBookmark.Failure -> {
                        dispatch(FeedbackAction.ShowToast(textResId = StringIds.removeBookmarkFailure, duration = 1))
                    }
                }

                // Forwarded after the follow-up actions have been dispatched.
                next(action)
            }
        }
    }
