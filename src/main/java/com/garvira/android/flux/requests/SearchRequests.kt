/*
 * Groups one request class per searchable kind: users, forms, authors, sentences, groups and
 * shelves. Each takes a query plus limit and offset paging, builds its call on the
 * GarviraApiService client it is given, and on success dispatches the matching SearchActions
 * setter. That setter receives the query, the results, the offset and the count read from the
 * response headers by xGarviraCountRelative. Passing the offset back lets the reducer tell a first
 * page (offset 0, the default) from a later one. Forms also dispatches a follow-up request to
 * fetch each returned form.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.models.AccountType
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.GroupSearchResult
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserSearchResult
import okhttp3.Headers
import retrofit2.Call

object SearchRequests {

  class Users(
      private val query: String,
      private val limit: Int,
      private val offset: Int = 0,
      private val schoolId: String? = null,
      private val accountType: AccountType? = null
  ) : DragonstoneRequest<List<SearchResultItem<UserSearchResult>>>() {

    /**
     * accountType is sent by its enum name, or null when absent; schoolId and accountType default
     * to null, so a plain user search sends neither filter.
     */
    override fun buildRequestCall(client: GarviraApiService): Call<List<SearchResultItem<UserSearchResult>>> =
        client.searchUsers(query, limit, offset, schoolId, accountType?.name)

    override fun onSuccess(result: List<SearchResultItem<UserSearchResult>>, headers: Headers) {
      dispatch(
          SearchActions.SetUsers(query, result, offset, headers.xGarviraCountRelative()))
    }
  }

  class Forms(
      private val query: String,
      private val limit: Int,
      private val offset: Int = 0
  ) : DragonstoneRequest<List<SearchResultItem<FormSearchResult>>>() {

    override fun buildRequestCall(client: GarviraApiService): Call<List<SearchResultItem<FormSearchResult>>> =
        client.searchForms(query, limit, offset)

    override fun onSuccess(result: List<SearchResultItem<FormSearchResult>>, headers: Headers) {
      // The results are stored before the follow-up fetch is dispatched. Ids are taken in result
      // order, e.g. results with ids a and b give BatchFetch(listOf("a", "b")). An empty page
      // still dispatches BatchFetch with an empty list.
      dispatch(SearchActions.SetForms(query, result, offset, headers.xGarviraCountRelative()))
      dispatch(FormsRequests.BatchFetch(result.map { it.id }))
    }
  }

  class Authors(
      private val query: String,
      private val limit: Int,
      private val offset: Int = 0
  ) : DragonstoneRequest<List<SearchResultItem<AuthorSearchResult>>>() {

    override fun buildRequestCall(client: GarviraApiService): Call<List<SearchResultItem<AuthorSearchResult>>> =
        client.searchAuthors(query, limit, offset)

    override fun onSuccess(result: List<SearchResultItem<AuthorSearchResult>>, headers: Headers) {
      dispatch(
          SearchActions.SetAuthors(query, result, offset, headers.xGarviraCountRelative()))
    }
  }

  class Sentences(
      private val query: String,
      private val formId: String?,
      private val limit: Int,
      private val offset: Int = 0
  ) : DragonstoneRequest<List<SearchResultItem<SentenceSearchResult>>>() {

    override fun buildRequestCall(client: GarviraApiService): Call<List<SearchResultItem<SentenceSearchResult>>> =
        client.searchSentences(query, formId, limit, offset)

    override fun onSuccess(result: List<SearchResultItem<SentenceSearchResult>>, headers: Headers) {
      // Like the other kinds, the query is echoed into the action, so stored results stay tied to
      // the text they answered.
      dispatch(
          SearchActions.SetSentences(query, result, offset, headers.xGarviraCountRelative()))
    }
  }

  class Groups(
      private val query: String,
      private val limit: Int,
      private val offset: Int = 0
  ) : DragonstoneRequest<List<SearchResultItem<GroupSearchResult>>>() {

    override fun buildRequestCall(client: GarviraApiService): Call<List<SearchResultItem<GroupSearchResult>>> =
        client.searchGroups(query, limit, offset)

    override fun onSuccess(result: List<SearchResultItem<GroupSearchResult>>, headers: Headers) {
      dispatch(
          SearchActions.SetGroups(query, result, offset, headers.xGarviraCountRelative()))
    }
  }

  class Shelves(
      private val query: String,
      private val limit: Int,
      private val offset: Int = 0
  ) : DragonstoneRequest<List<SearchResultItem<Shelf>>>() {

    override fun buildRequestCall(client: GarviraApiService): Call<List<SearchResultItem<Shelf>>> =
        client.searchShelves(query, limit, offset)

    override fun onSuccess(result: List<SearchResultItem<Shelf>>, headers: Headers) {
      // Shelf results are stored as the full Shelf model rather than a dedicated search result
      // type.
      dispatch(
          SearchActions.SetShelves(query, result, offset, headers.xGarviraCountRelative()))
    }
  }
}
