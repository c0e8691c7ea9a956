/*
 * Request actions for a form's segmentation and for the position pings sent while reading or
 * listening. Fetch skips a form already listed in state.segmentations.fetching unless forced, and
 * reports Started, Success or Failure keyed by form id. DownloadBook chains a forced Fetch into
 * ReaderRequests.FetchAllAssets. The two ping requests are built from their Params, the queued
 * form, and dispatch nothing on success.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.generateLocalId
import com.garvira.android.models.AudioPing
import com.garvira.android.models.ReaderPing
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Segmentation
import com.garvira.android.network.models.RawResponse
import okhttp3.Headers
import retrofit2.Call
import tw.geothings.rekotlin.Action

object SegmentationsRequests {

    /** Fetches how a form is cut into assets. */
    class Fetch(private val formId: String, private val force: Boolean = false) : DragonstoneRequest<Segmentation>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Segmentation>? {
            // Unless forced, a form whose segmentation is already being fetched is not fetched again.
            if (!force && formId in state.segmentations.fetching) return null
            // Started is dispatched inside buildRequestCall, only when a call is going to be
            // built, and before that call is returned.
            dispatch(Started(formId))
            return client.getFormSegmentation(formId)
        }

        override fun onSuccess(result: Segmentation, headers: Headers) {
            dispatch(Success(formId, result))
        }

        /**
         * Failure is keyed by form id like Started, so each form can be cleared on its own.
         */
        override fun onFailure(error: Throwable) {
            dispatch(Failure(formId, error))
        }

        data class Started(val formId: String) : Action
        data class Success(val formId: String, val segmentation: Segmentation) : Action
        data class Failure(val formId: String, val error: Throwable) : Action
    }

    /** Downloads every asset of a form (of its sample when sample is set) for offline reading. */
    class DownloadBook(private val formId: String, private val sample: Boolean) : AsyncAction<Unit>() {
        /**
         * The fetch is forced so the check against state.segmentations.fetching cannot skip it. A
         * null segmentation ends with success and no download; a throw while waiting becomes
         * Result.failure.
         */
        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<Unit> {
            val fetch = Fetch(formId, force = true)
            dispatch(fetch)
            return try {
                val segmentation = fetch.awaitCompletion() ?: return Result.success(Unit)
                dispatch(ReaderRequests.FetchAllAssets(segmentation, formId, sample))
                Result.success(Unit)
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }
    }

    /** Tells the server which sentence the user was reading. Queued offline. */
    class PostReaderPing(private val params: Params) : DragonstoneRequest<RawResponse>() {
        /**
         * Sends the sentence id with the ping's timestamp in seconds and the session id, which may
         * be null.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.postSentencePing(
                params.formId,
                params.segmentationId,
                params.ping.sentenceId,
                params.readingContext?.headerValue,
                ReaderPing.PostBody(params.ping.timestamp.seconds, params.sessionId)
            )

        data class Params(
            val formId: String,
            val segmentationId: String,
            val ping: ReaderPing,
            val sessionId: String?,
            val readingContext: ReadingContext? = null,
            override val localId: String = generateLocalId(),
        ) : ActionParams {
            // Marks the queue type of reader pings; buildAsyncAction rebuilds the request from
            // these params.
            override val type = ActionParams.Type.POST_READER_PING

            override fun buildAsyncAction(): AsyncAction<*> = PostReaderPing(this)
        }
    }

    /** Tells the server where in an audiobook the user was listening. Queued offline. */
    class PostAudioPlayerPing(private val params: Params) : DragonstoneRequest<RawResponse>() {
        /**
         * Sends the asset id and the position as a Long instead of a sentence id, with the same
         * body as reader pings.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.postReaderPositionPing(
                params.formId,
                params.segmentationId,
                params.ping.assetId,
                params.ping.position.toLong(),
                null,
                ReaderPing.PostBody(params.ping.timestamp.seconds, params.sessionId)
            )

        data class Params(
            val formId: String,
            val segmentationId: String,
            val ping: AudioPing,
            val sessionId: String?,
            override val localId: String = generateLocalId(),
        ) : ActionParams {
            override val type = ActionParams.Type.POST_AUDIO_PING

            override fun buildAsyncAction(): AsyncAction<*> = PostAudioPlayerPing(this)
        }
    }
}
