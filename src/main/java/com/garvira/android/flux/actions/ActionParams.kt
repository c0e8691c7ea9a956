/*
 * Defines the serializable parameters of a queued action. Each implementation exposes a local id
 * and a Type, and builds the AsyncAction that performs it. Type.parseJson maps a JSON object back
 * to its concrete params class, and ActionParamsAdapter calls it after reading the "type" string.
 */
package com.garvira.android.flux.actions

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter

import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.requests.AsyncAction
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.ReactionsRequests
import com.garvira.android.flux.requests.SegmentationsRequests

/**
 * Gson sends every value declared as ActionParams through ActionParamsAdapter, so an
 * interface-typed field can be restored as its concrete class.
 */
@JsonAdapter(ActionParamsAdapter::class)
interface ActionParams {
	val localId: String
	val type: Type

	fun buildAsyncAction(): AsyncAction<*>
	/**
	 * Defaults to false, so an implementation cancels no other action unless it overrides this.
	 */
	fun cancels(other: ActionParams) = false

	enum class Type {
		DELETE_REACTION,
		DELETE_BOOKMARK,
		FETCH_QUOTE_ADD_REACTION,
		POST_ANNOTATION,
		POST_BOOKMARK,
		POST_PING,
		POST_READER_PING,
		POST_AUDIO_PING,
		POST_REACTION,
		PUT_QUOTE_HIGHLIGHT_BY_ID,
		PUT_QUOTE_HIGHLIGHT_BY_REF,
		REMOVE_QUOTE_HIGHLIGHT_BY_REF;

		/**
		 * Creates a new Gson on each call. The when is an expression over the enum, so adding a
		 * constant without mapping it here fails to compile.
		 */
		fun parseJson(jsonObject: JsonObject): ActionParams {
			val encoder = Gson()
			return encoder.fromJson(jsonObject, when (this) {
				DELETE_REACTION -> ReactionsRequests.Params.Delete::class.java
				DELETE_BOOKMARK -> BookmarksRequests.BatchDelete.Params::class.java
				FETCH_QUOTE_ADD_REACTION -> QuotesRequests.FetchByRefAddReactionRequest.Params::class.java
				POST_ANNOTATION -> AnnotationsRequests.Post.Params::class.java
				POST_BOOKMARK -> BookmarksRequests.FetchQuoteAndPost.Params::class.java
				// POST_PING and POST_READER_PING both decode into the reader ping params, so both
				// constants share one JSON shape.
				POST_PING, POST_READER_PING -> SegmentationsRequests.PostReaderPing.Params::class.java
				POST_AUDIO_PING -> SegmentationsRequests.PostAudioPlayerPing.Params::class.java
				POST_REACTION -> ReactionsRequests.Params.Post::class.java
				PUT_QUOTE_HIGHLIGHT_BY_ID -> QuotesRequests.PutQuoteHighlight.Params::class.java
				PUT_QUOTE_HIGHLIGHT_BY_REF -> QuotesRequests.BaseHighlightUpdateRequest.Params.Put::class.java
				REMOVE_QUOTE_HIGHLIGHT_BY_REF -> QuotesRequests.BaseHighlightUpdateRequest.Params.Remove::class.java
			})
		}
	}
}
