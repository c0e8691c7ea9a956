/*
 * Builds the next SearchState from state.search for each search action and returns it unchanged
 * for any other action. The state holds the query text, the recent queries and six maps of paged
 * results (forms, users, authors, shelves, groups, sentences), each keyed by the query string.
 * Each Set* action passes its page to the local withPage helper, which calls the shared merge with
 * an empty model of that kind as filler. ClearResults drops one query's key from all six maps at
 * once; a query that is not held leaves the maps as they were.
 */
package app.reducers

import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.flux.states.SearchState
import com.garvira.android.flux.states.merge
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.Group
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import tw.geothings.rekotlin.Action

/**
 * The query typed; recent queries newest first, each once; each kind of result by query, a page
 * placed at its offset (at offset 0 it replaces what was held).
 */
fun searchReducer(action: Action, state: AppState): SearchState {
    // Every branch copies this one value, so only the fields a branch names change and all other
    // search fields carry over.
    val search = state.search
    // An empty result stands where a page is missing.
    fun <T : Any> Map<String, PagedData<SearchResultItem<T>>>.withPage(
        query: String, results: List<SearchResultItem<T>>, offset: Int, totalCount: RelativeCount?, empty: T,
    ) = this + (query to merge(this[query], results, offset, SearchResultItem("", empty), totalCount))
    // AddRecentQuery moves a repeated query to the front. With recent ["b","a","c"] and query "a",
    // the list minus "a" is ["b","c"], so the result is ["a","b","c"]. A blank query, such as "
    // ", returns the state untouched.
    return when (action) {
        is SearchActions.SetQuery -> search.copy(query = action.query)
        is SearchActions.AddRecentQuery ->
            if (action.query.isBlank()) search
            else search.copy(recentQueries = listOf(action.query) + (search.recentQueries - action.query))
        is SearchActions.ClearRecentQueries -> search.copy(recentQueries = emptyList())
        is SearchActions.ClearResults -> search.copy(
            forms = search.forms - action.query,
            users = search.users - action.query,
            authors = search.authors - action.query,
            shelves = search.shelves - action.query,
            groups = search.groups - action.query,
            sentences = search.sentences - action.query,
        )
        is SearchActions.SetForms -> search.copy(forms = search.forms.withPage(action.query, action.results, action.offset, action.totalCount, FormSearchResult()))
        is SearchActions.SetUsers -> search.copy(users = search.users.withPage(action.query, action.results, action.offset, action.totalCount, UserSearchResult()))
        is SearchActions.SetAuthors -> search.copy(authors = search.authors.withPage(action.query, action.results, action.offset, action.totalCount, AuthorSearchResult()))
        is SearchActions.SetShelves -> search.copy(shelves = search.shelves.withPage(action.query, action.results, action.offset, action.totalCount, Shelf()))
        is SearchActions.SetGroups -> search.copy(groups = search.groups.withPage(action.query, action.results, action.offset, action.totalCount, Group()))
        is SearchActions.SetSentences -> search.copy(sentences = search.sentences.withPage(action.query, action.results, action.offset, action.totalCount, SentenceSearchResult()))
        else -> search
    }
}
