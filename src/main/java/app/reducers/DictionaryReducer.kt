package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.DictionaryState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.flux.states.merge
import com.garvira.android.flux.states.minus
import com.garvira.android.models.DictionaryBookmark
import tw.geothings.rekotlin.Action

/**
 * Entries and translations are kept by what was looked up, a later one replacing an earlier one; a
 * translation bookmarked or unbookmarked says so. A page of the user's or a course's bookmarked
 * words is placed at its offset (an empty bookmark where a page is missing). A sign-out forgets
 * the bookmarks. A word bookmarked or unbookmarked joins or leaves the user's bookmarks.
 */
fun dictionaryReducer(action: Action, state: AppState): DictionaryState {
    val dictionary = state.dictionary
    return when (action) {
        is DictionaryRequests.Define.Success -> dictionary.copy(entries = dictionary.entries + (action.key to action.entry))
        is DictionaryRequests.BatchDefine.Success -> dictionary.copy(entries = dictionary.entries + action.entries)
        is DictionaryRequests.Translate.Success -> dictionary.copy(translations = dictionary.translations + (action.key to action.entry))
        is DictionaryRequests.BatchTranslate.Success -> dictionary.copy(translations = dictionary.translations + action.translations)
        is DictionaryRequests.AddTranslationBookmark.Success -> {
            val entry = dictionary.translations[action.key] ?: return dictionary
            dictionary.copy(translations = dictionary.translations + (action.key to entry.copy(bookmarked = true)))
        }
        is DictionaryRequests.RemoveTranslationBookmark.Success -> {
            val entry = dictionary.translations[action.key] ?: return dictionary
            dictionary.copy(translations = dictionary.translations + (action.key to entry.copy(bookmarked = false)))
        }
        is DictionaryRequests.FetchUserBookmarks.Success -> dictionary.copy(
            userBookmarks = merge(dictionary.userBookmarks, action.bookmarks, action.offset, DictionaryBookmark(), action.totalCount)
        )
        is DictionaryRequests.FetchCourseBookmarks.Success -> dictionary.copy(
            courseBookmarks = dictionary.courseBookmarks + (action.courseId to
                merge(dictionary.courseBookmarks[action.courseId], action.bookmarks, action.offset, DictionaryBookmark(), action.totalCount))
        )
        is DictionaryRequests.AddBookmark.Success -> dictionary.copy(userBookmarks = PagedData(
            listOf(DictionaryBookmark(DictionaryBookmark.Query.Dictionary(action.key))) + dictionary.userBookmarks?.items.orEmpty(),
            dictionary.userBookmarks?.totalCount?.let { it.copy(value = it.value + 1) }))
        is DictionaryRequests.RemoveBookmark.Success ->
            dictionary.userBookmarks?.items?.firstOrNull { it.query.key == action.key }?.let { dictionary.copy(userBookmarks = dictionary.userBookmarks - it) } ?: dictionary
        is AuthActions.Logout -> dictionary.copy(userBookmarks = null, courseBookmarks = emptyMap())
        else -> dictionary
    }
}
