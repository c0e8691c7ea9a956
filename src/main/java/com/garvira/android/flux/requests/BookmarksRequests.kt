/*
 * Handles a user's bookmarks: one form's bookmarks a page at a time, the forms that have
 * bookmarks, adding one bookmark, and removing several at once. Each request builds a Retrofit
 * call in buildRequestCall and, in onSuccess, dispatches a Success action, then often a follow-up
 * fetch for the quotes or forms the page names. Adding takes two steps: FetchQuoteAndPost resolves
 * a QuoteRef to a quote, then dispatches Post, which bookmarks it by id. Both steps carry the same
 * Params, so the localId and created time made up front stay with the bookmark. Each Params
 * implements ActionParams, and its buildAsyncAction rebuilds the request from the params alone.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.states.generateLocalId
import com.garvira.android.models.Bookmark
import com.garvira.android.models.BookmarkedForm
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import tw.geothings.rekotlin.Action

object BookmarksRequests {

    /**
     * Fetches limit bookmarks starting at offset. readingContext is not sent with this call; it is
     * only passed on to the quote fetch that follows.
     */
    class FetchFromForm(
        private val formId: String,
        private val readingContext: ReadingContext?,
        private val offset: Int,
        private val limit: Int,
    ) : DragonstoneRequest<List<Bookmark>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<Bookmark>> =
            client.fetchBookmarksFromForm(formId, limit = limit, offset = offset)

        override fun onSuccess(result: List<Bookmark>, headers: Headers) {
            // The offset goes back so the page can be placed in the list. The count is read from
            // the response headers and may be null.
            dispatch(Success(formId, result, offset, headers.xGarviraCountRelative()))
            // The bookmarked quotes are fetched so the list can show their text.
            dispatch(QuotesRequests.BatchFetchById(result.map { it.quoteId }, readingContext))
        }

        data class Success(val formId: String, val bookmarks: List<Bookmark>, val offset: Int, val totalCount: RelativeCount?) : Action
    }

    /** The forms the user has bookmarks in, a page at a time. */
    class FetchBookmarkedForms(private val offset: Int, private val limit: Int) :
        DragonstoneRequest<List<BookmarkedForm>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<BookmarkedForm>> =
            client.getBookmarkedForms(offset, limit)

        override fun onSuccess(result: List<BookmarkedForm>, headers: Headers) {
            // Success keeps only the form ids; the forms themselves come from the batch fetch
            // dispatched right after it.
            val formIds = result.map { it.formId }
            dispatch(Success(formIds, offset, headers.xGarviraCountRelative()))
            dispatch(FormsRequests.BatchFetch(formIds))
        }

        data class Success(val bookmarkedForms: List<String>, val offset: Int, val totalCount: RelativeCount?) : Action
    }

    /** Bookmarks a quote the server already has. */
    class Post(private val quote: Quote, private val params: FetchQuoteAndPost.Params) :
        DragonstoneRequest<Void>() {
        /**
         * A quote without an id gives a null call, so no bookmark request is made for it.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<Void>? =
            quote.id?.let { client.bookmarkQuote(it) }

        override fun onSuccess(headers: Headers) {
            // The params pass through unchanged, so Success still carries the localId and created
            // time set when the bookmark was asked for.
            dispatch(Success(quote, params))
        }

        data class Success(val quote: Quote, val params: FetchQuoteAndPost.Params) : Action
    }

    /** Finds the quote at the bookmarked place, then bookmarks it. Queued offline. */
    class FetchQuoteAndPost(private val params: Params) : QuotesRequests.BaseFetchQuoteByRefRequest(params.quoteRef) {

        override fun onSuccess(result: Quote, headers: Headers) {
            // The found quote and the same params go to Post, which does the bookmarking.
            dispatch(Post(result, params))
        }

        /**
         * Until the quote is known, the local id stands as the bookmark's quote id, and created is
         * the time the bookmark was made.
         */
        data class Params(
            val quoteRef: QuoteRef,
            val readingContext: ReadingContext?,
            val created: EpochTimestamp = EpochTimestamp.now,
            override val localId: String = generateLocalId(),
        ) : ActionParams {
            override val type = ActionParams.Type.POST_BOOKMARK

            /**
             * The whole two-step request is rebuilt from these params alone.
             */
            override fun buildAsyncAction(): AsyncAction<*> = FetchQuoteAndPost(this)
        }
    }

    /** Removes the bookmarks of several quotes of a form in one batch. Queued offline. */
    class BatchDelete(private val params: Params) : DragonstoneRequest<List<BatchResponseItem<Void>>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Void>>>? {
            // An empty id list builds no call.
            if (params.quoteIds.isEmpty()) return null
            // Each quote id becomes one DELETE sub-request in a single JSON array. For example,
            // ids a and b give DELETE /quotes/a/bookmark and DELETE /quotes/b/bookmark.
            val requestBody = RequestBody.create(
                MediaType.parse("application/json"),
                Gson().toJson(params.quoteIds.map { Batch("DELETE", "/quotes/$it/bookmark") })
            )
            // The reading context travels as a header value, or null when there is none.
            return client.batch(requestBody, params.readingContext?.headerValue)
        }

        data class Params(
            val quoteIds: List<String>,
            val formId: String?,
            val readingContext: ReadingContext?,
            override val localId: String = generateLocalId(),
        ) : ActionParams {
            /**
             * DELETE_BOOKMARK marks this queued action as a removal, as POST_BOOKMARK does for an
             * addition.
             */
            override val type = ActionParams.Type.DELETE_BOOKMARK

            override fun buildAsyncAction(): AsyncAction<*> = BatchDelete(this)
        }
    }
}
