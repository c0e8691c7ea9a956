/*
 * Actions and requests for authors and their forms. Fetch and BatchFetch build an API call through
 * DragonstoneRequest and, on success, dispatch SetAuthor or SetBatch with the authors returned.
 * FetchForms fetches one page of an author's forms, then dispatches Success with the form ids, the
 * page offset and the count read from the response headers. It then asks for those forms in a
 * single batch request.
 */
package com.garvira.android.flux.actions

import app.api.GarviraApiService
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.flux.requests.DragonstoneRequest
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.models.Author
import com.garvira.android.models.RelativeCount
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.FormResult
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import tw.geothings.rekotlin.Action

/** Authors: fetched from the API here, stored by the authors reducer. */
object AuthorActions {
    data class SetAuthor(val author: Author) : Action
    data class SetBatch(val authors: List<Author>) : Action

    class Fetch(private val id: String) : DragonstoneRequest<Author>() {
        override fun buildRequestCall(client: GarviraApiService) = client.getAuthor(id)

        override fun onSuccess(result: Author, headers: Headers) {
            dispatch(SetAuthor(result))
        }
    }

    class BatchFetch(private val authorIds: List<String>) : DragonstoneRequest<List<BatchResponseItem<Author>>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Author>>>? {
            // With no ids there is nothing to batch, so no call is built.
            if (authorIds.isEmpty()) {
                return null
            }
            // The body is a JSON array with one GET entry per id: ["a1","a2"] becomes GET
            // /authors/a1 and GET /authors/a2, sent in one request.
            val requestBody = RequestBody.create(
                MediaType.parse("application/json"),
                Gson().toJson(authorIds.map { Batch("GET", "/authors/$it") })
            )
            return client.batchFetchAuthors(requestBody)
        }

        override fun onSuccess(result: List<BatchResponseItem<Author>>, headers: Headers) {
            // Sub-responses without a body are dropped.
            dispatch(SetBatch(result.mapNotNull { it.body }))
        }
    }

    /** A page of the forms of author [authorId]: [limit] from [offset]. */
    class FetchForms(private val authorId: String, private val limit: Int, private val offset: Int) : DragonstoneRequest<List<FormResult>>() {
        override fun buildRequestCall(client: GarviraApiService) = client.getAuthorForms(authorId, limit, offset)

        override fun onSuccess(result: List<FormResult>, headers: Headers) {
            // The page holds form references, not forms; only their ids are kept here.
            val formIds = result.map { it.form }
            // The count comes from the response headers through xGarviraCountRelative and may be
            // null; offset is echoed back so the page can be placed in the list.
            dispatch(Success(authorId, formIds, offset, headers.xGarviraCountRelative()))
            // The forms behind the ids are fetched together, after Success has recorded their
            // order.
            dispatch(FormsRequests.BatchFetch(formIds))
        }

        data class Success(val authorId: String, val formIds: List<String>, val offset: Int, val totalCount: RelativeCount?) : Action
    }
}
