/*
 * Request actions for read alouds: fetching them by id in batches, listing those of a form and the
 * replies to one, deleting a read aloud or a reply, changing privacy, and posting a recording. The
 * form listing, the privacy update and the post each end by dispatching BatchFetchByIds, whose
 * Success carries the full objects. Upload runs as a coroutine rather than a single call: it
 * dispatches the audio upload, waits for its uuid, then dispatches Post and waits for that. Paged
 * fetches echo their offset and the relative count from the headers.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioContent
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.ReadAloud
import com.garvira.android.models.ReadAloudRef
import com.garvira.android.models.ReadAloudReply
import com.garvira.android.models.ReadAloudSortKey
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.PrivacyBody
import com.garvira.android.network.models.ReadAloudPostBody
import com.garvira.android.network.models.ReadAloudPostResponse
import com.garvira.android.models.RawUserContent
import com.garvira.android.extensions.toAcceptLanguage
import java.util.Locale
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import tw.geothings.rekotlin.Action

object ReadAloudsRequests {

    class BatchFetchByIds(
        private val readAloudIds: List<String>,
        private val readingContext: ReadingContext? = null,
    ) : DragonstoneRequest<List<BatchResponseItem<ReadAloud>>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<ReadAloud>>>? {
            // An empty id list builds no call; a null reading context sends a null header value.
            if (readAloudIds.isEmpty()) return null
            val requestBody = RequestBody.create(
                MediaType.parse("application/json"),
                Gson().toJson(readAloudIds.map { Batch("GET", "/readalouds/$it") })
            )
            return client.batchFetchReadAlouds(requestBody, readingContext?.headerValue)
        }

        /**
         * Items without a body are dropped, so Success may hold fewer read alouds than ids asked
         * for, with no mark of which ones are missing.
         */
        override fun onSuccess(result: List<BatchResponseItem<ReadAloud>>, headers: Headers) {
            dispatch(Success(result.mapNotNull { it.body }))
        }

        data class Success(val readAlouds: List<ReadAloud>) : Action
    }

    class FetchForForm(
        private val formId: String,
        private val readingContext: ReadingContext,
        private val sortKey: ReadAloudSortKey,
        private val offset: Int,
        private val limit: Int,
    ) : DragonstoneRequest<List<ReadAloudRef>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<ReadAloudRef>> =
            client.getFormReadAlouds(formId, readingContext.headerValue, sortKey.serializedName, offset, limit)

        override fun onSuccess(result: List<ReadAloudRef>, headers: Headers) {
            // Success carries the ids in the server's order; the read aloud objects arrive
            // separately through the batch fetch dispatched after it.
            val readAloudIds = result.map { it.readAloudId }
            dispatch(Success(formId, readingContext, sortKey, readAloudIds, offset, headers.xGarviraCountRelative()))
            // Only the ids come in the list; the read alouds themselves follow in one batch.
            dispatch(BatchFetchByIds(readAloudIds, readingContext))
        }

        data class Success(
            val formId: String,
            val readingContext: ReadingContext,
            val sortKey: ReadAloudSortKey,
            val readAloudIds: List<String>,
            val offset: Int,
            val totalCount: RelativeCount?,
        ) : Action
    }

    class FetchRepliesForReadAloud(
        private val readAloudId: String,
        private val offset: Int,
        private val limit: Int,
    ) : DragonstoneRequest<List<ReadAloudReply>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<ReadAloudReply>> =
            client.getReadAloudReplies(readAloudId, ReadAloudSortKey.values().first().serializedName, offset, limit)

        override fun onSuccess(result: List<ReadAloudReply>, headers: Headers) {
            dispatch(Success(readAloudId, result, offset, headers.xGarviraCountRelative()))
        }

        data class Success(
            val readAloudId: String,
            val readAloudReplies: List<ReadAloudReply>,
            val offset: Int,
            val totalCount: RelativeCount?,
        ) : Action
    }

    class FetchReply(private val readAloudId: String, private val readAloudReplyId: String) :
        DragonstoneRequest<ReadAloudReply>() {
        override fun buildRequestCall(client: GarviraApiService): Call<ReadAloudReply> =
            client.getReadAloudReply(readAloudId, readAloudReplyId)

        override fun onSuccess(result: ReadAloudReply, headers: Headers) {
            dispatch(Success(result))
        }

        data class Success(val readAloudReply: ReadAloudReply) : Action
    }

    class DeleteReply(private val readAloudId: String, private val readAloudReplyId: String) :
        DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> =
            client.deleteReadAloudReply(readAloudId, readAloudReplyId)

        override fun onSuccess(headers: Headers) {
            dispatch(Success(readAloudId, readAloudReplyId))
        }

        data class Success(val readAloudId: String, val readAloudReplyId: String) : Action
    }

    class Delete(private val readAloudId: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> =
            client.deleteReadAloud(readAloudId)

        override fun onSuccess(headers: Headers) {
            dispatch(Success(readAloudId))
        }

        data class Success(val readAloudId: String) : Action
    }

    /** Changes who sees a read aloud, then fetches it again in the reading context shown. */
    class UpdatePrivacy(
        private val readAloudId: String,
        private val privacy: PrivacyValue,
        private val readingContext: ReadingContext?,
    ) : DragonstoneRequest<Void>() {
        /**
         * No Success action is sent; the refetch in onSuccess is the only follow-up.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<Void> =
            client.updateReadAloudPrivacy(readAloudId, PrivacyBody.build(privacy))

        override fun onSuccess(headers: Headers) {
            dispatch(BatchFetchByIds(listOf(readAloudId), readingContext))
        }
    }

    /**
     * Uploads the recording of a read aloud, then posts the read aloud from its first quote with
     * the upload id.
     */
    class Upload(
        private val readAloud: AudioContent.ReadAloud,
        private val from: AudioRequests.From,
    ) : AsyncAction<Unit>() {
        /**
         * The upload is dispatched and then awaited. A null result or uuid ends with success and
         * no post. A throw while waiting on either the upload or the post becomes Result.failure
         * rather than escaping run.
         */
        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<Unit> {
            val upload = AudioRequests.UploadAudio(readAloud, from)
            dispatch(upload)
            return try {
                val uploadId = upload.awaitCompletion()?.uuid ?: return Result.success(Unit)
                val post = Post(readAloud, uploadId)
                dispatch(post)
                post.awaitCompletion()
                Result.success(Unit)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    class Post(private val readAloud: AudioContent.ReadAloud, private val uploadId: String) :
        DragonstoneRequest<ReadAloudPostResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<ReadAloudPostResponse>? {
            // Without a start quote no call is built; a missing end quote makes the read aloud
            // cover the start quote alone.
            val startQuoteId = readAloud.startQuoteId ?: return null
            val endQuoteId = readAloud.endQuoteId ?: startQuoteId
            // The audio is described with a fixed format string and number, and with the device's
            // default locale as its language.
            val content = RawUserContent.Audio(uploadId, "AMR_WB", Locale.getDefault().toAcceptLanguage(), 16000)
            return client.createQuoteReadAloud(
                startQuoteId,
                ReadAloudPostBody(endQuoteId, readAloud.text.orEmpty(), content, readAloud.postingContext.acl),
                readAloud.postingContext.headerValue
            )
        }

        override fun onSuccess(result: ReadAloudPostResponse, headers: Headers) {
            // Refetches the new read aloud by the id in the response, in the reading context taken
            // from its posting context.
            dispatch(BatchFetchByIds(listOf(result.readAloudId), readAloud.postingContext.asReadingContext))
        }
    }
}
