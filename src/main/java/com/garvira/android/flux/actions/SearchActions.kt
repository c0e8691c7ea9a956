/*
 * Actions for the search screen. SetQuery and the recent query actions track what the user typed,
 * and ClearResults drops the results held for one query. Each Set action delivers one page of one
 * kind of result for a query, tagged with the query it answers, the page offset and the total
 * count.
 */
package com.garvira.android.flux.actions

import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.GroupSearchResult
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import tw.geothings.rekotlin.Action

/** The search screen's query, recent queries and the pages of results (SearchRequests), each for [query] from [offset]. */
object SearchActions {
    data class SetQuery(val query: String) : Action
    data class AddRecentQuery(val query: String) : Action
    /**
     * This carries no data; dispatching it is the whole message.
     */
    class ClearRecentQueries : Action
    /** Drops the results held for [query]. */
    data class ClearResults(val query: String) : Action

    /**
     * The query is carried with every page, so a page that arrives for an earlier query can still
     * be filed under the query it answers. totalCount is a RelativeCount and may be null when no
     * count is known.
     */
    data class SetUsers(val query: String, val results: List<SearchResultItem<UserSearchResult>>, val offset: Int, val totalCount: RelativeCount?) : Action
    data class SetForms(val query: String, val results: List<SearchResultItem<FormSearchResult>>, val offset: Int, val totalCount: RelativeCount?) : Action
    data class SetAuthors(val query: String, val results: List<SearchResultItem<AuthorSearchResult>>, val offset: Int, val totalCount: RelativeCount?) : Action
    data class SetSentences(val query: String, val results: List<SearchResultItem<SentenceSearchResult>>, val offset: Int, val totalCount: RelativeCount?) : Action
    data class SetGroups(val query: String, val results: List<SearchResultItem<GroupSearchResult>>, val offset: Int, val totalCount: RelativeCount?) : Action
    data class SetShelves(val query: String, val results: List<SearchResultItem<Shelf>>, val offset: Int, val totalCount: RelativeCount?) : Action
}
