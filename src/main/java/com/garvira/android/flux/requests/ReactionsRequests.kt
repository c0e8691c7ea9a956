/*
 * Request actions for the reactions on any model addressed by its path and an id. Fetch and
 * BatchFetch hand the lists to ReactionsActions.UpdateReactions as a map from id to list; the
 * batch packs one GET per id into a JSON body and pairs answers to ids by position. Post and
 * Delete send a single reaction and dispatch nothing on success. They are built from Params, the
 * queued form, where each variant names its queue type, builds its request and says whether it
 * cancels a queued opposite for the same reaction.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.states.generateLocalId
import com.garvira.android.models.PostingContext
import com.garvira.android.models.Reaction
import com.garvira.android.models.ReadingContext
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.Model
import com.garvira.android.network.models.RawResponse
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call

object ReactionsRequests {

    class Fetch(private val model: Model, private val id: String, private val readingContext: ReadingContext?) :
        DragonstoneRequest<List<Reaction>>() {
        /**
         * The reading-context header value may be null here, whereas BatchFetch falls back to
         * ReadingContext.DEFAULT.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<List<Reaction>> =
            client.getReactions(model.path, id, readingContext?.headerValue)

        override fun onSuccess(result: List<Reaction>, headers: Headers) {
            dispatch(ReactionsActions.UpdateReactions(mapOf(id to result)))
        }
    }

    class BatchFetch(private val model: Model, private val ids: List<String>, private val readingContext: ReadingContext?) :
        DragonstoneRequest<List<BatchResponseItem<List<Reaction>>>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<List<Reaction>>>>? {
            // An empty id list builds no call.
            if (ids.isEmpty()) return null
            val requestBody = RequestBody.create(
                MediaType.parse("application/json"),
                Gson().toJson(ids.map { Batch("GET", "/${model.path}/$it/reactions") })
            )
            return client.batchFetchReactionLists(requestBody, (readingContext ?: ReadingContext.DEFAULT).headerValue)
        }

        /**
         * With ids [p, q] and answers [list1, no body], UpdateReactions gets {p: list1} only; zip
         * also drops any ids beyond the last answer.
         */
        override fun onSuccess(result: List<BatchResponseItem<List<Reaction>>>, headers: Headers) {
            // Items without a body are left out, keeping each list paired with its own id.
            dispatch(ReactionsActions.UpdateReactions(
                ids.zip(result).mapNotNull { (id, item) -> item.body?.let { id to it } }.toMap()
            ))
        }
    }

    class Post(private val params: Params.Post) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.postReaction(params.model.path, params.modelId, params.character, params.postingContext?.headerValue)
    }

    class Delete(private val params: Params.Delete) : DragonstoneRequest<RawResponse>() {
        /**
         * A null sessionId is sent as an empty string.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.removeReaction(
                params.model.path, params.modelId, params.character, params.sessionId.orEmpty(),
                params.postingContext?.headerValue
            )
    }

    /** A reaction given or taken back; both are queued offline. */
    sealed class Params : ActionParams {
        /**
         * localId gets a fresh generateLocalId() when not given. As a data class property it takes
         * part in equality, so two posts of the same reaction with different local ids are not
         * equal.
         */
        data class Post(
            val model: Model,
            val modelId: String,
            val character: String,
            val postingContext: PostingContext?,
            override val localId: String = generateLocalId(),
        ) : Params() {
            override val type = ActionParams.Type.POST_REACTION

            override fun buildAsyncAction(): AsyncAction<*> = ReactionsRequests.Post(this)

            /** Giving a reaction again cancels its taking back, still waiting in the queue. */
            override fun cancels(other: ActionParams) =
                other is Delete && other.model == model && other.modelId == modelId && other.character == character
        }

        /**
         * cancels compares model, modelId and character only; sessionId, postingContext and
         * localId play no part in it.
         */
        data class Delete(
            val model: Model,
            val modelId: String,
            val character: String,
            val sessionId: String?,
            val postingContext: PostingContext?,
            override val localId: String = generateLocalId(),
        ) : Params() {
            override val type = ActionParams.Type.DELETE_REACTION

            override fun buildAsyncAction(): AsyncAction<*> = ReactionsRequests.Delete(this)

            /** Taking a reaction back cancels its posting, still waiting in the queue. */
            override fun cancels(other: ActionParams) =
                other is Post && other.model == model && other.modelId == modelId && other.character == character
        }
    }
}
