/*
 * Groups the network requests and async actions that load quotes with their reactions, annotations
 * and highlights, and that change a quote's highlight. Each request builds a Retrofit call on
 * GarviraApiService in buildRequestCall, then in onSuccess dispatches QuotesActions and often
 * further requests, so one quote fetch fans out into form, reaction, highlight and annotation
 * fetches. Batch requests send one JSON array of method and path entries and match each response
 * item to its quote id by position, reading counts from that item's headers. A highlight edit
 * starts as by-ref Params, passes a login check and a fetch of the quote by ref, and ends as a
 * queued PutQuoteHighlight whose success refreshes that quote's highlights and count.
 */
package com.garvira.android.flux.requests

import app.analytics.Action as AnalyticsEvent
import app.analytics.Action.MapAction
import app.analytics.FormAnalytics
import app.analytics.formMetadata
import app.api.GarviraApiService
import com.garvira.android.extensions.JsonTypeAdapter
import com.garvira.android.extensions.xGarviraCount
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.QuotesActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.generateLocalId
import com.garvira.android.models.AnnotationRef
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Highlight
import com.garvira.android.models.PostingContext
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserHighlight
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.ColorBody
import com.garvira.android.network.models.Model
import com.garvira.android.network.models.RawResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.JsonAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.plus
import logging.Logger
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import tw.geothings.rekotlin.Action

object QuotesRequests {

    /**
     * Loads one quote by id, optionally within a segmentation, then fans out into the fetches for
     * its form, reactions, highlights and annotations.
     */
    class FetchById(
            private val quoteId: String,
            private val readingContext: ReadingContext?,
            private val sessionId: String?,
            private val segmentationId: String? = null
    ) : DragonstoneRequest<Quote>() {

        override fun buildRequestCall(client: GarviraApiService): Call<Quote> {
            return client.getQuote(quoteId, segmentationId)
        }

        /**
         * A form fetch runs only when the quote carries a formId, and every per-quote fetch below
         * runs only when the quote carries an id.
         */
        override fun onSuccess(result: Quote, headers: Headers) {
            result.formId?.let {
                dispatch(FormsRequests.Fetch(it))
            }
            // formId and segmentationId are passed as null here because the quote was fetched by
            // id, not through a form's segmentation.
            dispatch(QuotesActions.UpdateQuotes(
                    formId = null,
                    segmentationId = null,
                    quotes = listOf(result),
                    readingContext = readingContext
            ))
            result.id?.let {
                dispatch(ReactionsRequests.Fetch(Model.QUOTES, it, readingContext))
                dispatch(FetchHighlightsForQuote(
                        it, readingContext
                ))
                // fetchReplies is set, so each annotation returned on the first page also gets its
                // own replies request.
                dispatch(FetchAnnotationsForQuote(
                        it,
                        readingContext,
                        sessionId = sessionId,
                        fetchReplies = true
                ))

                // The segmentation is read from the reader state rather than from the constructor
                // argument, so the follow-up fetch targets whatever segmentation the reader has
                // open.
                val segmentationId = state.reader.segmentationId
                // The segmentation refetch happens only when the reader has this quote's form
                // open. Passing the quote's sentenceId as both bounds asks for that one sentence,
                // for example sentence 42 gives the range 42 to 42.
                if (result.formId != null && state.reader.formId == result.formId && segmentationId != null && readingContext != null) {
                    dispatch(QuotesRequests.FetchInSegmentation(
                            result.formId,
                            segmentationId,
                            result.sentenceId,
                            result.sentenceId,
                            readingContext
                    ))
                }
            }
        }
    }

    /**
     * Loads the quotes covering a sentence range of one form's segmentation. When the results hold
     * ids, it also requests their reaction, annotation and highlight counts in batches.
     */
    class FetchInSegmentation(
            private val formId: String,
            private val segmentationId: String,
            private val minSentenceId: Int, private val maxSentenceId: Int,
            private val readingContext: ReadingContext
    ) : DragonstoneRequest<List<Quote>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<Quote>> {
            return client.getSegmentationQuotes(formId, segmentationId, minSentenceId, maxSentenceId, readingContext.headerValue)
        }

        override fun onSuccess(result: List<Quote>, headers: Headers) {
            // Stamps every returned quote with the requested formId, so the stored quotes carry it
            // whatever the response holds.
            val quotes = result.map { it.copy(formId = formId) }
            dispatch(QuotesActions.UpdateQuotes(
                    formId = formId,
                    segmentationId = segmentationId,
                    quotes = quotes,
                    readingContext = readingContext
            ))
            val quoteIds =  quotes.mapNotNull { it.id }
            // Quotes without an id are dropped from the batches. No batch is sent when nothing is
            // left, or when the context is ReadingContext.Me.
            if (quoteIds.isNotEmpty() && readingContext != ReadingContext.Me) {
                dispatch(ReactionsRequests.BatchFetch(
                        Model.QUOTES,
                        quoteIds,
                        readingContext
                ))
                dispatch(BatchFetchAnnotationCounts(
                        quoteIds = quoteIds,
                        readingContext = readingContext
                ))
                dispatch(BatchFetchHighlightCounts(
                        quoteIds = quoteIds,
                        readingContext = readingContext
                ))
            }
        }

    }

    class FetchBackgrounds : DragonstoneRequest<List<String>>() {

        override fun buildRequestCall(client: GarviraApiService)
                = client.getBackgrounds()

        override fun onSuccess(result: List<String>, headers: Headers) {
            dispatch(QuotesActions.SetBackgrounds(result))
        }

    }

    class BatchFetchById(
            private val quoteIds: List<String>, private val readingContext: ReadingContext?
    ) : DragonstoneRequest<List<BatchResponseItem<Quote>>>() {

        /**
         * Returns null instead of a call when there are no ids, so no empty batch is ever built.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Quote>>>? {
            if (quoteIds.isEmpty()) {
                return null
            }

            // Each id becomes one GET entry, for example ids a and b give entries for /quotes/a
            // and /quotes/b, serialised together as a JSON array body.
            val batch: List<Batch> = quoteIds.map { Batch("GET", "/quotes/$it") }
            val requestBody = RequestBody.create(
                    MediaType.parse("application/json"), Gson().toJson(batch)
            )
            return client.batchFetchQuotes(requestBody, readingContext?.headerValue)
        }

        override fun onSuccess(result: List<BatchResponseItem<Quote>>, headers: Headers) {
            // Items whose body is null are skipped in both dispatches. Form ids are gathered from
            // every returned quote that has one.
            dispatch(FormsRequests.BatchFetch(result.mapNotNull { it.body?.formId }))
            dispatch(QuotesActions.UpdateQuotes(
                    formId = null, segmentationId = null,
                    quotes = result.mapNotNull { it.body }, readingContext = readingContext
            ))
        }

    }

    /**
     * Asks for the annotation refs of many quotes in one batch. Only the count header of each item
     * is used, not the refs in its body.
     */
    class BatchFetchAnnotationCounts(
            private val quoteIds: List<String>,
            private val readingContext: ReadingContext
    ) : DragonstoneRequest<List<BatchResponseItem<List<AnnotationRef>>>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<List<AnnotationRef>>>> {
            val batch: List<Batch> = quoteIds.map { Batch("GET", "/quotes/$it/annotations") }
            val requestBody = RequestBody.create(
                    MediaType.parse("application/json"), Gson().toJson(batch)
            )
            return client.batchFetchAnnotationRefs(requestBody, readingContext.headerValue)
        }

        override fun onSuccess(result: List<BatchResponseItem<List<AnnotationRef>>>, headers: Headers) {
            // pairs each quote id with the count read from its batch response headers
            val resultMap = (0 until quoteIds.size).map { i ->
                if (i < result.size) {
                    // Pairing is by position, so result item i must answer quoteIds[i]. For
                    // example, ids q1, q2 and q3 with two items counting 5 and none give the map
                    // q1 to 5. The q2 entry is dropped for its null count, and q3 is dropped
                    // because it has no item.
                    quoteIds[i] to result[i].headers.xGarviraCount()
                } else {
                    quoteIds[i] to null
                }
            }.toMap()
                    .filterValues { it != null }.mapValues { it.value!! }

            // Quotes missing from the map receive no count update in this action.
            dispatch(QuotesActions.UpdateAnnotationCounts(resultMap, readingContext = readingContext))
        }

    }

    /**
     * Loads one page of a quote's annotation refs. The defaults are offset 0 and limit 20.
     */
    class FetchAnnotationsForQuote(
            val quoteId: String,
            val readingContext: ReadingContext?,
            private val sessionId: String?,
            val offset: Int = 0,
            val limit: Int = 20,
            val fetchReplies: Boolean = false
    ) : DragonstoneRequest<List<AnnotationRef>>() {

        /**
         * A null reading context falls back to ReadingContext.DEFAULT for the header, but the null
         * itself is still passed on in the state update.
         */
        override fun buildRequestCall(client: GarviraApiService)
                = client.getQuoteAnnotations(
                quoteId,
                limit = limit,
                offset = offset,
                sessionId = sessionId,
                header = (readingContext ?: ReadingContext.DEFAULT).headerValue
        )

        override fun onSuccess(result: List<AnnotationRef>, headers: Headers) {
            val annotationIds = result.map { it.annotationId }

            // The total count comes from the response header and may be null. It is passed on
            // together with the page's offset so the ids can be placed among the rest.
            val maybeTotalCount = headers.xGarviraCount()
            dispatch(QuotesActions.UpdateAnnotationsForQuote(
                    quoteId,
                    readingContext,
                    annotationIds,
                    offset,
                    maybeTotalCount
            ))

            // Sends one replies request per annotation on this page, so a full page of 20 triggers
            // 20 requests.
            if (fetchReplies) {
                result.forEach { dispatch(AnnotationsRequests.FetchAnnotationReplies(it.annotationId))  }
            }
        }

    }

    /** Fetches the quote at a place in a form: at an asset position when the ref has one, else at its sentence. */
    abstract class BaseFetchQuoteByRefRequest(protected val quoteRef: QuoteRef) : DragonstoneRequest<Quote>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Quote> {
            val assetId = quoteRef.assetId
            return if (assetId != null) {
                // A ref with an assetId but no position asks for position 0.
                client.getPositionQuote(quoteRef.formId, quoteRef.segmentationId, assetId, quoteRef.position ?: 0L)
            } else {
                client.getSentenceQuote(quoteRef.formId, quoteRef.segmentationId, quoteRef.sentenceId)
            }
        }
    }

    /**
     * Loads a quote by its place in a form rather than by id, then triggers the same follow-up
     * fetches as FetchById.
     */
    class FetchByRef(
            quoteRef: QuoteRef, private val readingContext: ReadingContext?,
            private val sessionId: String? = null
    ) : BaseFetchQuoteByRefRequest(quoteRef) {

        override fun onSuccess(result: Quote, headers: Headers) {
            result.formId?.let {
                dispatch(FormsRequests.Fetch(it))
            }
            // Unlike FetchById, this stores the quote under the ref's form and segmentation.
            dispatch(QuotesActions.UpdateQuotes(
                    formId = quoteRef.formId,
                    segmentationId = quoteRef.segmentationId,
                    quotes = listOf(result),
                    readingContext = readingContext
            ))
            result.id?.let {
                dispatch(ReactionsRequests.Fetch(Model.QUOTES, it, readingContext))
                dispatch(FetchHighlightsForQuote(
                        it, readingContext
                ))
                dispatch(FetchAnnotationsForQuote(
                        it,
                        readingContext,
                        sessionId = sessionId,
                        fetchReplies = true
                ))
                // The audio state gets the quote id only if the reader still has this exact ref
                // selected when the response arrives, compared with ==.
                if (state.reader.selectedQuoteRef == quoteRef) {
                    dispatch(AudioActions.SetQuoteIdToAudioAnnotationState(it))
                }
            }
        }

    }

    /**
     * Resolves a ref to a quote id first, because posting a reaction needs the id. The post itself
     * is queued offline instead of sent here.
     */
    class FetchByRefAddReactionRequest(val params: Params) : BaseFetchQuoteByRefRequest(params.quoteRef) {

        /**
         * Serialisable parameters for the ref-based reaction. buildAsyncAction turns them back
         * into this request.
         */
        data class Params(
                val quoteRef: QuoteRef,
                val character: String,
                val postingContext: PostingContext,
                override val localId: String
        ) : ActionParams {
            override val type = ActionParams.Type.FETCH_QUOTE_ADD_REACTION

            /**
             * Creates a new local id on each call, so two otherwise equal Params built this way
             * differ by localId.
             */
            constructor(quoteRef: QuoteRef, character: String, postingContext: PostingContext)
                    : this(quoteRef, character, postingContext, generateLocalId())

            override fun buildAsyncAction(): AsyncAction<*>
                    = FetchByRefAddReactionRequest(this)

        }

        override fun onSuccess(result: Quote, headers: Headers) {
            // nothing is queued when the fetched quote has no id
            val quoteId = result.id ?: return
            // Reuses the same localId for the queued post, so the queued post carries the same
            // local id as the ref-based action.
            dispatch(OfflineActions.Enqueue(
                    ReactionsRequests.Params.Post(
                            Model.QUOTES,
                            quoteId,
                            params.character,
                            params.postingContext,
                            params.localId
                    )
            ))
        }

    }

    /**
     * The step between a by-ref highlight edit and the by-id PUT: it resolves the quote and queues
     * PutQuoteHighlight.
     */
    class FetchByRefHighlightUpdateRequest(
            quoteRef: QuoteRef,
            private val operation: HighlightOperation,
            private val sessionId: String?,
            private val oldLocalId: String
    ) : BaseFetchQuoteByRefRequest(quoteRef) {

        override fun onSuccess(result: Quote, headers: Headers) {
            // Throws when the fetched quote has no id, so nothing is queued in that case.
            val quoteId = result.id ?: throw Error()
            // oldLocalId is handed to the queued Params as their localId instead of generating a
            // new one.
            dispatch(OfflineActions.Enqueue(
                    PutQuoteHighlight.Params(quoteId, quoteRef.formId, operation, sessionId, oldLocalId)
            ))
        }

    }

    /**
     * Loads every user's highlight on one quote, then the users who made them.
     */
    class FetchHighlightsForQuote(
            val quoteId: String,
            val readingContext: ReadingContext?
    ) : DragonstoneRequest<List<UserHighlight>>() {

        override fun buildRequestCall(client: GarviraApiService)
                = client.getUserHighlights(quoteId, (readingContext ?: ReadingContext.DEFAULT).headerValue)

        override fun onSuccess(result: List<UserHighlight>, headers: Headers) {
            dispatch(QuotesActions.UpdateHighlightsForQuote(
                    quoteId = quoteId,
                    highlights = result,
                    readingContext = readingContext
            ))
            // User ids are made distinct, so a user with several highlights is requested once.
            dispatch(UserRequests.BatchFetch(ids = result.map { it.userId }.distinct()))
        }

    }

    /**
     * Sends a highlight change for a quote id. As a ReportedAction it also supplies an analytics
     * event built from the operation.
     */
    class PutQuoteHighlight(
            val quoteId: String,
            val formId: String?,
            val operation: HighlightOperation,
            private val sessionId: String?
    ) : DragonstoneRequest<RawResponse>(),  ReportedAction {

        data class Params(
            val quoteId: String,
            val formId: String?,
            val operation: HighlightOperation,
            val sessionId: String?,
            override val localId: String
        ) : ActionParams {
            override val type = ActionParams.Type.PUT_QUOTE_HIGHLIGHT_BY_ID

            constructor(quoteId: String, formId: String?, operation: HighlightOperation, sessionId: String?)
                    : this(quoteId, formId, operation, sessionId, generateLocalId())

            override fun buildAsyncAction(): AsyncAction<*>
                    = PutQuoteHighlight(quoteId, formId, operation, sessionId)

            /**
             * A newer Params cancels any older one for the same quote and form, with two null
             * formIds counting as equal. Only the last queued change per quote is kept in this
             * way.
             */
            override fun cancels(other: ActionParams): Boolean
                    = other is Params && other.quoteId == quoteId && other.formId == formId

        }

        /**
         * The event describes the put or remove and adds form metadata when the form is already in
         * state.
         */
        override fun analyticsEvent(state: AppState)
                = operation.analyticsEvent(formId, state)

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            // The body comes from the operation (a color name or null), and the header comes from
            // the operation's posting context.
            return client.updateQuoteHighlight(
                    quoteId, sessionId, operation.buildColorBody(),
                    operation.postingContext.headerValue
            )
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // The base success handling runs first, then the quote's highlight count and highlight
            // list are refetched with the posting context turned into a reading context.
            super.onSuccess(result, headers)

            dispatch(BatchFetchHighlightCounts(
                    listOf(quoteId),
                    readingContext = operation.postingContext.asReadingContext
            ))
            dispatch(FetchHighlightsForQuote(
                    quoteId,
                    readingContext = operation.postingContext.asReadingContext
            ))
        }

    }

    /**
     * Reads highlight counts for many quotes with HEAD requests. The bodies are Void, and each
     * count is taken only from the headers.
     */
    class BatchFetchHighlightCounts(
            private val quoteIds: List<String>,
            private val readingContext: ReadingContext?
    ) : DragonstoneRequest<List<BatchResponseItem<Void>>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Void>>> {
            // For example, ids a and b give HEAD /quotes/a/highlights and HEAD
            // /quotes/b/highlights in one batch.
            val batch: List<Batch> = quoteIds.map { Batch("HEAD", "/quotes/$it/highlights") }
            val requestBody = RequestBody.create(
                    MediaType.parse("application/json"), Gson().toJson(batch)
            )
            return client.batch(requestBody, readingContext?.headerValue)
        }

        override fun onSuccess(result: List<BatchResponseItem<Void>>, headers: Headers) {
            // pairs each quote id with the count read from its batch response headers
            val resultMap = (0 until quoteIds.size).map { i ->
                if (i < result.size) {
                    // Uses the same positional pairing as BatchFetchAnnotationCounts. Ids with no
                    // matching item or no count header are left out of the map.
                    quoteIds[i] to result[i].headers.xGarviraCount()
                } else {
                    quoteIds[i] to null
                }
            }.toMap()
                    .filterValues { it != null }.mapValues { it.value!! }

            dispatch(QuotesActions.UpdateHighlightCounts(resultMap, readingContext = readingContext))
        }

    }

    /**
     * Records a share of quote id with the platform value android and reports a Share Quote
     * analytics event.
     */
    class PostShare(val id: String) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState) = MapAction("Share Quote")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            return client.shareQuote(id, "android")
        }

    }

    /**
     * Entry point for a highlight change made on a quote ref. It decides between asking for login
     * and starting the fetch-then-queue chain.
     */
    abstract class BaseHighlightUpdateRequest(
            val params: Params
    ) : AsyncAction<Unit>() {

        /**
         * The getter builds a new scope on each read, running on the main dispatcher within
         * GlobalScope.
         */
        override val coroutineScope: CoroutineScope get()
                = GlobalScope + Dispatchers.Main

        override suspend fun run(
                dispatch: (Action) -> Unit, state: AppState
        ): Result<Unit> {
            try {
                // When no user id is present, the login request is handed this same action instead
                // of sending anything.
                val action = if (state.auth.id == null) {
                    AuthActions.RequestLogin(this)
                } else {
                    // params.localId travels on as oldLocalId, so the queued
                    // PutQuoteHighlight.Params keep this action's local id.
                    FetchByRefHighlightUpdateRequest(
                            quoteRef = params.quoteRef,
                            operation = params.operation,
                            sessionId = params.sessionId,
                            oldLocalId = params.localId
                    )
                }
                dispatch(action)
            } catch (e: Throwable) {
                // Any throwable raised while building or dispatching the next action is logged and
                // shown as the error dialog, then returned as a failure. Otherwise the result is
                // success.
                Logger.error(e, "QuotesRequests.BaseHighlightUpdateRequest failure!")
                dispatch(FeedbackAction.ShowDialog {
                    HighlightUpdateErrorDialogFragment()
                })
                return Result.failure(e)
            }

            return Result.success(Unit)
        }

        /**
         * Queueable parameters of a by-ref highlight change. Put and Remove differ in their
         * operation type, ActionParams type and the request they build.
         */
        sealed class Params : ActionParams {
            abstract val quoteRef: QuoteRef

            abstract val sessionId: String?

            abstract val operation: HighlightOperation

            /**
             * color is stored next to operation, which holds its own color, and is not read by the
             * code here.
             */
            data class Put(
                    override val operation: HighlightOperation.PutColor,
                    override val quoteRef: QuoteRef,
                    override val sessionId: String?,
                    val color: Highlight.Color,
                    override val localId: String
            ) : Params() {
                override val type = ActionParams.Type.PUT_QUOTE_HIGHLIGHT_BY_REF

                /**
                 * Generates a fresh local id for a new change. The primary constructor keeps a
                 * given one.
                 */
                constructor(
                        operation: HighlightOperation.PutColor,
                        quoteRef: QuoteRef,
                        sessionId: String?,
                        color: Highlight.Color
                ) : this(operation, quoteRef, sessionId, color, generateLocalId())

                override fun buildAsyncAction(): AsyncAction<*>
                        = PutHighlightByRef(this)
            }

            data class Remove(
                    override val operation: HighlightOperation.RemoveColor,
                    override val quoteRef: QuoteRef,
                    override val sessionId: String?,
                    override val localId: String
            ) : Params() {
                override val type = ActionParams.Type.REMOVE_QUOTE_HIGHLIGHT_BY_REF

                constructor(
                        operation: HighlightOperation.RemoveColor,
                        quoteRef: QuoteRef,
                        sessionId: String?
                ) : this(operation, quoteRef, sessionId, generateLocalId())

                override fun buildAsyncAction(): AsyncAction<*>
                        = RemoveHighlightByRef(this)
            }

            /**
             * Any Params for the same ref cancels the other, so a Remove replaces a queued Put for
             * that ref and the reverse.
             */
            override fun cancels(other: ActionParams): Boolean
                    = other is Params && other.quoteRef == quoteRef

        }

    }

    /**
     * PutHighlightByRef and RemoveHighlightByRef add nothing to the base and behave the same for
     * the same params.
     */
    class PutHighlightByRef(
            params: BaseHighlightUpdateRequest.Params
    ) : BaseHighlightUpdateRequest(params)

    class RemoveHighlightByRef(
            params: BaseHighlightUpdateRequest.Params
    ) : BaseHighlightUpdateRequest(params)
    
    /**
     * Serialised with a kind discriminator. The values put and remove passed to the constructors
     * are the ones HighlightOperationAdapter reads back.
     */
    @JsonAdapter(HighlightOperationAdapter::class)
    sealed class HighlightOperation(private val kind: String) {

        abstract val postingContext: PostingContext
        abstract fun buildColorBody(): ColorBody
        abstract fun analyticsEvent(formId: String?, state: AppState): AnalyticsEvent

        /**
         * at defaults to the time the operation is created, so a queued change that is sent later
         * still carries its original time.
         */
        data class PutColor(
                val color: Highlight.Color,
                override val postingContext: PostingContext,
                val at: EpochTimestamp = EpochTimestamp.now
        ) : HighlightOperation("put") {

            /**
             * Always records the color name. Form metadata is added only when the form is present
             * in state, and posting-context properties are always added.
             */
            override fun analyticsEvent(formId: String?, state: AppState) = MapAction("Add Color Highlight", mutableMapOf<String, Any?>("color" to color.colorName).apply {
                state.forms.objects[formId]?.let {
                    putAll(formMetadata(it))
                }
                putAll(FormAnalytics.postingContextProperties(postingContext, state))
            })

            /**
             * The body holds the color name, the time in seconds and the posting context's acl.
             */
            override fun buildColorBody(): ColorBody {
                return ColorBody(color.colorName, at.seconds, postingContext.acl)
            }

        }
        
        /**
         * The same as PutColor, but with no color, under the kind value remove.
         */
        data class RemoveColor(
                override val postingContext: PostingContext,
                val at: EpochTimestamp = EpochTimestamp.now
        ) : HighlightOperation("remove") {

            override fun analyticsEvent(formId: String?, state: AppState) = MapAction("Remove Color Highlight", mutableMapOf<String, Any?>().apply {
                state.forms.objects[formId]?.let {
                    putAll(formMetadata(it))
                }
                putAll(FormAnalytics.postingContextProperties(postingContext, state))
            })

            override fun buildColorBody(): ColorBody {
                // A null color in the body is what separates a removal from a put.
                return ColorBody(color = null, at = at.seconds, acl = postingContext.acl)
            }

        }

    }

    /**
     * Turns JSON back into the matching HighlightOperation subclass by the kind value.
     */
    private object HighlightOperationAdapter : JsonTypeAdapter<HighlightOperation>("kind") {

        /**
         * Each case deserialises with a new Gson into the concrete class. Any kind other than put
         * or remove throws IllegalArgumentException.
         */
        override fun readObject(jsonObject: JsonObject, type: String): HighlightOperation
                = when (type) {
            "put" -> Gson().fromJson(jsonObject, HighlightOperation.PutColor::class.java)
            "remove" -> Gson().fromJson(jsonObject, HighlightOperation.RemoveColor::class.java)
            else -> throw IllegalArgumentException()
        }

    }

}
