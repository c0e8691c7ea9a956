/*
 * Groups the request actions for word definitions, translations and the bookmarks of both. Each
 * class builds one Retrofit call from its constructor arguments in buildRequestCall. On success it
 * dispatches a nested Success action that carries the key it was built with, so the answer can be
 * filed under that key. The batch classes pack one GET per key into a single JSON body and pair
 * the answers back to the keys by position. Translation bookmark changes are followed by a fresh
 * Translate of the same key, and the paged bookmark fetches pass on the count read from the
 * response headers.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.PostingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.TranslationEntry
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import tw.geothings.rekotlin.Action

object DictionaryRequests {

    class Define(
        private val key: DictionaryKey.Dictionary,
        private val postingContext: PostingContext?,
    ) : DragonstoneRequest<DictionaryEntry>() {
        /**
         * A null posting context sends an empty string as the header value rather than leaving the
         * argument out.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<DictionaryEntry> =
            client.lookupDictionaryEntry(key.languageTag, key.word, postingContext?.headerValue.orEmpty())

        override fun onSuccess(result: DictionaryEntry, headers: Headers) {
            dispatch(Success(key, result))
        }

        /**
         * Carries the key as well as the entry, because the entry belongs under the key it was
         * asked for and not under anything read from the entry.
         */
        data class Success(val key: DictionaryKey.Dictionary, val entry: DictionaryEntry) : Action
    }

    class Translate(
        private val key: DictionaryKey.Translation,
        private val postingContext: PostingContext?,
    ) : DragonstoneRequest<TranslationEntry>() {
        /**
         * Sends both language tags and the text; as in Define, a null posting context becomes an
         * empty header value.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<TranslationEntry> =
            client.getTranslation(key.inputLanguageTag, key.outputLanguageTag, key.text, postingContext?.headerValue.orEmpty())

        override fun onSuccess(result: TranslationEntry, headers: Headers) {
            dispatch(Success(key, result))
        }

        data class Success(val key: DictionaryKey.Translation, val entry: TranslationEntry) : Action
    }

    /** Defines many words in one batch; the entries come back in the order of the keys. */
    class BatchDefine(private val keys: List<DictionaryKey.Dictionary>) :
        DragonstoneRequest<List<BatchResponseItem<DictionaryEntry>>>() {
        /**
         * Returns null for an empty key list, so no batch call is built. Each key becomes a GET
         * path with its word URL-encoded, and Gson turns the list of Batch items into the JSON
         * request body in key order.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<DictionaryEntry>>>? {
            if (keys.isEmpty()) return null
            val calls = keys.map {
                Batch("GET", "/reader/dictionary/${it.languageTag}?q=${encode(it.word)}")
            }
            return client.batchFetchDictionaryEntries(
                RequestBody.create(MediaType.parse("application/json"), Gson().toJson(calls))
            )
        }

        /**
         * zip stops at the shorter list, so keys past the last answer are dropped. For keys [a, b,
         * c] and answers with bodies [x, none, z] the map is {a: x, c: z}. If a key appears twice,
         * toMap keeps its last entry.
         */
        override fun onSuccess(result: List<BatchResponseItem<DictionaryEntry>>, headers: Headers) {
            // Items without a body are left out, keeping each entry paired with its own key.
            dispatch(Success(keys.zip(result).mapNotNull { (key, item) -> item.body?.let { key to it } }.toMap()))
        }

        /**
         * Holds only the keys that got a body; a failed key is absent rather than mapped to null.
         */
        data class Success(val entries: Map<DictionaryKey.Dictionary, DictionaryEntry>) : Action
    }

    class BatchTranslate(private val keys: List<DictionaryKey.Translation>) :
        DragonstoneRequest<List<BatchResponseItem<TranslationEntry>>>() {
        /**
         * Packs the keys as BatchDefine does; the path joins the input and output tags with a
         * colon and URL-encodes the text.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<TranslationEntry>>>? {
            if (keys.isEmpty()) return null
            val calls = keys.map {
                Batch("GET", "/reader/translations/${it.inputLanguageTag}:${it.outputLanguageTag}?q=${encode(it.text)}")
            }
            return client.batchFetchTranslations(
                RequestBody.create(MediaType.parse("application/json"), Gson().toJson(calls))
            )
        }

        override fun onSuccess(result: List<BatchResponseItem<TranslationEntry>>, headers: Headers) {
            // Pairs answers to keys by position as in BatchDefine, dropping items without a body.
            dispatch(Success(keys.zip(result).mapNotNull { (key, item) -> item.body?.let { key to it } }.toMap()))
        }

        data class Success(val translations: Map<DictionaryKey.Translation, TranslationEntry>) : Action
    }

    /** The current user's bookmarked words and translations, a page at a time. */
    class FetchUserBookmarks(private val offset: Int = 0, private val limit: Int = 50) :
        DragonstoneRequest<List<DictionaryBookmark>>() {
        /**
         * The user id comes from state.auth; when it is null no call is built.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<List<DictionaryBookmark>>? =
            state.auth.id?.let { client.getUserDictionaryLookups(it, offset, limit) }

        override fun onSuccess(result: List<DictionaryBookmark>, headers: Headers) {
            // offset is echoed so the page can be placed; the relative count from the headers may
            // be null.
            dispatch(Success(result, offset, headers.xGarviraCountRelative()))
        }

        data class Success(val bookmarks: List<DictionaryBookmark>, val offset: Int, val totalCount: RelativeCount?) : Action
    }

    class FetchCourseBookmarks(private val courseId: String, private val offset: Int = 0, private val limit: Int = 50) :
        DragonstoneRequest<List<DictionaryBookmark>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<DictionaryBookmark>> =
            client.getCourseDictionaryLookups(courseId, offset, limit)

        override fun onSuccess(result: List<DictionaryBookmark>, headers: Headers) {
            // The course id is echoed with the page so pages of different courses are kept apart.
            dispatch(Success(courseId, result, offset, headers.xGarviraCountRelative()))
        }

        data class Success(val courseId: String, val bookmarks: List<DictionaryBookmark>, val offset: Int, val totalCount: RelativeCount?) : Action
    }

    /**
     * entry is not sent with the call; it only travels on to Success and may be null.
     */
    class AddBookmark(private val key: DictionaryKey.Dictionary, private val entry: DictionaryEntry?) :
        DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> =
            client.addDictionaryBookmark(key.languageTag, key.word)

        // The call answers with no body.
        override fun onSuccess(headers: Headers) {
            dispatch(Success(key, entry))
        }

        /**
         * Failure carries the key so the failed bookmark can be matched to its word.
         */
        override fun onFailure(error: Throwable) {
            dispatch(Failure(key, error))
        }

        data class Success(val key: DictionaryKey.Dictionary, val entry: DictionaryEntry?) : Action
        data class Failure(val key: DictionaryKey.Dictionary, val error: Throwable) : Action
    }

    class RemoveBookmark(private val key: DictionaryKey.Dictionary) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> =
            client.removeDictionaryBookmark(key.languageTag, key.word)

        override fun onSuccess(headers: Headers) {
            dispatch(Success(key))
        }

        override fun onFailure(error: Throwable) {
            dispatch(Failure(key, error))
        }

        data class Success(val key: DictionaryKey.Dictionary) : Action
        data class Failure(val key: DictionaryKey.Dictionary, val error: Throwable) : Action
    }

    /**
     * No failure action is dispatched here. postingContext is not sent with the bookmark call; it
     * only serves the follow-up Translate.
     */
    class AddTranslationBookmark(private val key: DictionaryKey.Translation, private val postingContext: PostingContext?) :
        DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> =
            client.addTranslationBookmark(key.inputLanguageTag, key.outputLanguageTag, key.text)

        override fun onSuccess(headers: Headers) {
            dispatch(Success(key))
            // The translation is fetched again so its bookmarked flag is current.
            dispatch(Translate(key, postingContext))
        }

        data class Success(val key: DictionaryKey.Translation) : Action
    }

    class RemoveTranslationBookmark(private val key: DictionaryKey.Translation, private val postingContext: PostingContext?) :
        DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> =
            client.removeTranslationBookmark(key.inputLanguageTag, key.outputLanguageTag, key.text)

        override fun onSuccess(headers: Headers) {
            // Success goes out first, then a new Translate for the same key, as in
            // AddTranslationBookmark.
            dispatch(Success(key))
            dispatch(Translate(key, postingContext))
        }

        data class Success(val key: DictionaryKey.Translation) : Action
    }

    /** Removes a bookmarked word or translation from a course's dictionary. */
    class DeleteDefinitionFromCourseDictionary(private val courseId: String, private val query: DictionaryBookmark.Query) :
        DragonstoneRequest<Void>() {
        /**
         * Picks the endpoint by the kind of key in the query and sends query.kind with either; a
         * query without a key builds no call.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<Void>? =
            when (val key = query.key) {
                is DictionaryKey.Dictionary ->
                    client.deleteCourseDictionaryLookupByWord(courseId, key.languageTag, key.word, query.kind)
                is DictionaryKey.Translation ->
                    client.deleteCourseDictionaryLookup(courseId, key.inputLanguageTag, key.outputLanguageTag, key.text, query.kind)
                null -> null
            }

        override fun onSuccess(headers: Headers) {
            dispatch(Success(courseId, query))
        }

        data class Success(val courseId: String, val query: DictionaryBookmark.Query) : Action
    }

    /**
     * Encodes as a form value in UTF-8, so a space becomes a plus sign and "a b" is sent as "a+b".
     */
    private fun encode(text: String): String = java.net.URLEncoder.encode(text, "UTF-8")
}
