/*
 * Holds the network requests for notes on quotes and for their replies: single and batch fetches,
 * posting text and audio, editing text and privacy, and deletion. Each request builds a Retrofit
 * call on GarviraApiService in buildRequestCall, or returns no call when it should not go out
 * (local ids, an empty batch, a signed-out user). On success it dispatches store actions or
 * further requests. Most writes do not store the server response; they re-fetch the changed
 * annotation, reply or reply list. Text posts start from Post.Params, which picks between posting
 * directly and first resolving the quote through FetchQuoteAndPost, which then re-enqueues the
 * params with the server quote id.
 */
package com.garvira.android.flux.requests

import com.google.gson.Gson
import app.analytics.Action as AnalyticsEvent
import app.analytics.FormAnalytics
import app.analytics.formMetadata
import app.analytics.readingContextMetadata
import app.api.GarviraApiService
import retrofit2.Call
import com.garvira.android.extensions.countMentions
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.isLocalId
import com.garvira.android.extensions.toAcceptLanguage
import com.garvira.android.flux.actions.ActionParams
import com.garvira.android.flux.actions.AnnotationsActions
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.generateLocalId
import com.garvira.android.models.Annotation
import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.AudioContent
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.PostedAnnotation
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.RawUserContent
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserContent
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.ContentBody
import com.garvira.android.network.models.CreatedTextBody
import com.garvira.android.network.models.PrivacyBody
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.TextBody
import app.auth.AppComponent
import tw.geothings.rekotlin.Action
import java.util.Locale
import okhttp3.RequestBody
import okhttp3.Headers
import okhttp3.MediaType
import app.resources.StringIds

object AnnotationsRequests {

    /**
     * Builds no call when annotationId.isLocalId() holds; otherwise it fetches the annotation and
     * stores it with SetAnnotation.
     */
    class Fetch(val annotationId: String) : DragonstoneRequest<Annotation>() {
        override fun buildRequestCall(client: GarviraApiService) = when {
            annotationId.isLocalId() -> null
            else -> client.getAnnotation(annotationId)
        }

        override fun onSuccess(result: Annotation, headers: Headers) {
            dispatch(AnnotationsActions.SetAnnotation(result))
        }
    }

    /**
     * Always stores the fetched annotation first, then calls transcriptIsStillProcessing only when
     * the content is audio whose isProcessing flag is set. Text content never triggers the
     * callback.
     */
    class FetchTranscript(val annotationId: String, val transcriptIsStillProcessing: () -> Unit) : DragonstoneRequest<Annotation>() {
        override fun buildRequestCall(client: GarviraApiService) = client.getAnnotation(annotationId)

        override fun onSuccess(result: Annotation, headers: Headers) {
            dispatch(AnnotationsActions.SetAnnotation(result))
            val content = result.content
            val isProcessing = content is UserContent.Audio && content.isProcessing
            if (isProcessing) transcriptIsStillProcessing()
        }
    }

    /**
     * Sends every id in one batch request. For ids ["a", "b"] the Gson-serialized JSON body holds
     * two GET entries with paths "/annotations/a" and "/annotations/b". Duplicate ids produce
     * duplicate entries. An empty list builds no call.
     */
    class BatchFetch(val ids: List<String>) : DragonstoneRequest<List<BatchResponseItem<Annotation>>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Annotation>>>? {
            if (ids.isEmpty()) return null

            val body = ids.map { id ->
                Batch("GET", "/annotations/$id")
            }.let {
                val json = Gson().toJson(it)
                RequestBody.create(MediaType.parse("application/json"), json)
            }

            return client.batchFetchAnnotations(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<Annotation>>, headers: Headers) {
            // Items with a null body are dropped, so SetBatch receives only the annotations that
            // actually came back, possibly fewer than were asked for.
            val annotations = result.mapNotNull { it.body }
            dispatch(AnnotationsActions.SetBatch(annotations))
        }
    }

    class DeleteAnnotation(val quoteId: String, val readingContext: ReadingContext?, val annotationId: String, val sessionId: String?) : DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * Form metadata is added only if the quote is found in the namespace for readingContext,
         * has a formId, and that form is loaded; any missing link silently leaves it out.
         * Reading-context metadata is added only for a non-null readingContext.
         */
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction? {
            val data = mutableMapOf<String, Any?>()
            state.quotes.ns(readingContext).quotesById[quoteId]?.let { quote ->
                quote.formId?.let { formId ->
                    state.forms.objects[formId]?.let { form ->
                        data += formMetadata(form)
                    }
                }
            }
            if (readingContext != null) data += readingContextMetadata(readingContext, state)
            return AnalyticsEvent.MapAction("Delete Note", data)
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.deleteAnnotation(annotationId, sessionId)
        }

        /** The quote's list of annotations is read again without the deleted one. */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(QuotesRequests.FetchAnnotationsForQuote(quoteId, readingContext, sessionId))
        }
    }

    /**
     * The response body is ignored; on success the annotation is fetched again by id so the store
     * picks up the new privacy.
     */
    class UpdateAnnotationPrivacy(val id: String, val privacy: PrivacyValue) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.updateAnnotation(id, PrivacyBody.build(privacy))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Fetch(id))
        }
    }

    /**
     * Reported under the same "Add Note" event as a new post, told apart by "update" = "True".
     */
    class UpdateAnnotationText(val id: String, val text: String) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction? {
            return AnalyticsEvent.MapAction("Add Note", mapOf(
                    "mentions" to text.countMentions(),
                    "note_type" to "Text",
                    "update" to "True"
            ))
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.updateAnnotationText(id, TextBody(RawUserContent.Text(text)))
        }

        /**
         * The edited annotation is re-fetched rather than patched locally.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Fetch(id))
        }

        /**
         * This headers-only success overload is given an empty body, so the refetch comes from the
         * result overload above.
         */
        override fun onSuccess(headers: Headers) {
        }
    }

    /**
     * Uses the same isLocalId guard as Fetch. The fetched list is stored under annotationId with
     * SetAnnotationReplies.
     */
    class FetchAnnotationReplies(val annotationId: String) : DragonstoneRequest<List<AnnotationReply>>() {
        override fun buildRequestCall(client: GarviraApiService) = when {
            annotationId.isLocalId() -> null
            else -> client.getAnnotationReplies(annotationId)
        }

        override fun onSuccess(result: List<AnnotationReply>, headers: Headers) {
            dispatch(AnnotationsActions.SetAnnotationReplies(annotationId, result))
        }
    }

    /**
     * requireNotNull throws IllegalArgumentException while constructing if params.quoteRef is
     * null. Post.Params.buildAsyncAction only picks this class when quoteRef is non-null.
     */
    class FetchQuoteAndPost(val params: Post.Params) : QuotesRequests.BaseFetchQuoteByRefRequest(requireNotNull(params.quoteRef)) {
        override fun onSuccess(result: Quote, headers: Headers) {
            // The base class handles the fetched quote first. After that the same params are
            // enqueued again with the server quote id, keeping their localId, and buildAsyncAction
            // runs once more on them. If the returned quote has no id, nothing is enqueued.
            super.onSuccess(result, headers)
            result.id?.let { id ->
                dispatch(OfflineActions.Enqueue(params.copy(quoteId = id)))
            }
        }
    }

    class Post(val params: Params) : DragonstoneRequest<PostedAnnotation>(), ReportedAction {
        /**
         * The event is dropped (null) when no user is signed in, matching buildRequestCall, which
         * then asks for login instead of posting.
         */
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction? {
            val data = mutableMapOf<String, Any?>(
                    "context" to FormAnalytics.contextName(params.postingContext),
                    "mentions" to params.text.countMentions(),
                    "privacy" to (params.postingContext.privacyValue?.let { FormAnalytics.privacyName(it) } ?: ""),
                    "note_type" to "Text",
                    "update" to "False"
            )

            // Form metadata is looked up in the namespace of the posting context. It is left out
            // if the quote, its formId or the form is missing from state.
            state.quotes.ns(params.postingContext).quotesById[params.quoteId]?.let { quote ->
                quote.formId?.let { formId ->
                    state.forms.objects[formId]?.let { form ->
                        data += formMetadata(form)
                    }
                }
            }

            // Unlike DeleteAnnotation, reading-context metadata is always added here, derived from
            // the posting context.
            data += readingContextMetadata(params.postingContext.asReadingContext, state)

            val action = AnalyticsEvent.MapAction("Add Note", data)
            return if (state.auth.id == null) null else action
        }

        override fun buildRequestCall(client: GarviraApiService): Call<PostedAnnotation>? {
            // quoteId must be set by now; a null value throws IllegalStateException before any
            // call is built.
            checkNotNull(params.quoteId)

            return when {
                // When signed out, this request is handed to RequestLogin and no call is built.
                state.auth.id == null -> {
                    dispatch(AuthActions.RequestLogin(this))
                    null
                }
                else -> {
                    // created.seconds is sent as the creation time. Its default is taken when
                    // Params is constructed, not when this call is sent.
                    val content = ContentBody(RawUserContent.Text(params.text), params.created.seconds, params.postingContext.acl)
                    client.postQuoteAnnotation(params.quoteId, content, params.postingContext.headerValue)
                }
            }
        }

        /**
         * The base failure handling runs before the toast is shown.
         */
        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.annotationPostFailed)))
        }

        override fun onSuccess(result: PostedAnnotation, headers: Headers) {
            checkNotNull(params.quoteId)
            // The Params' localId is passed along with the server result in PostAnnotation.
            dispatch(AnnotationsActions.PostAnnotation(params.quoteId, result, params.postingContext, params.localId))
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.annotationPosted)))
        }

        /**
         * Carries everything needed to post a text note; it is what OfflineActions.Enqueue
         * receives. The secondary constructor generates a new localId, while copy() keeps the
         * existing one.
         */
        data class Params(val quoteId: String?, val quoteRef: QuoteRef?, val text: String, val postingContext: PostingContext, val created: EpochTimestamp = EpochTimestamp.now, override val localId: String) : ActionParams, AppComponent {
            constructor(quoteId: String?, quoteRef: QuoteRef?, text: String, postingContext: PostingContext, created: EpochTimestamp = EpochTimestamp.now) : this(quoteId, quoteRef, text, postingContext, created, generateLocalId())

            override val type = ActionParams.Type.POST_ANNOTATION

            override fun buildAsyncAction(): AsyncAction<*> {
                // A quote that only has a local id is resolved by its ref before posting
                return when {
                    (quoteId != null && !quoteId.isLocalId()) || quoteRef == null -> {
                        Post(this)
                    }
                    else -> {
                        FetchQuoteAndPost(this)
                    }
                }
            }
        }
    }

    /**
     * Posts an already uploaded audio recording, identified by uploadId, as a note on quoteId.
     * Unlike Post it takes no localId and does not pass one to PostAnnotation.
     */
    class PostAudio(val quoteId: String,
                    val postingContext: PostingContext,
                    val uploadId: String,
                    val created: EpochTimestamp = EpochTimestamp.now) : DragonstoneRequest<PostedAnnotation>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction? {
            val data = mapOf<String, Any?>(
                    "context" to FormAnalytics.contextName(postingContext),
                    "privacy" to (postingContext.privacyValue?.let { FormAnalytics.privacyName(it) } ?: ""),
                    "note_type" to "Audio",
                    "update" to "False"
            )

            // Yields an empty map when the quote, formId or form is missing. No reading-context
            // metadata is added here.
            val formData = state.quotes.ns(postingContext).quotesById[quoteId]?.formId?.let { formId ->
                state.forms.objects[formId]?.let { form ->
                    formMetadata(form)
                }
            } ?: emptyMap()

            val action = AnalyticsEvent.MapAction("Add Note", data + formData)
            // Same signed-out rule as Post: no event when auth.id is null.
            return if (state.auth.id == null) null else action
        }

        override fun buildRequestCall(client: GarviraApiService): Call<PostedAnnotation>? {
            return when {
                state.auth.id == null -> {
                    dispatch(AuthActions.RequestLogin(this))
                    null
                }
                else -> {
                    // The codec string "AMR_WB" and the number 16000 are fixed values. The
                    // language comes from the device's default Locale through toAcceptLanguage.
                    val content = ContentBody(RawUserContent.Audio(uploadId, "AMR_WB", Locale.getDefault().toAcceptLanguage(), 16000), created.seconds, postingContext.acl)
                    client.postQuoteAnnotation(quoteId, content, postingContext.headerValue)
                }
            }
        }

        /**
         * Besides the toast, the audio content state is set to UPLOAD_ERROR, so the recording UI
         * sees the failure.
         */
        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.annotationPostFailed)))
            dispatch(AudioActions.SetAudioContentState(AudioContent.State.UPLOAD_ERROR))
        }

        override fun onSuccess(result: PostedAnnotation, headers: Headers) {
            dispatch(AnnotationsActions.PostAnnotation(quoteId, result, postingContext))
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.annotationPosted)))
            // Success is dispatched last, after the annotation is stored and the toast requested.
            dispatch(Success())
        }
        class Success : Action
    }

    /**
     * Course properties are added only when the parent annotation is loaded, its acl has a
     * courseId, and that course is in state.
     */
    class PostReply(val annotationId: String, val content: String, val sessionId: String?) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction? {
            val data = mutableMapOf<String, Any?>(
                    "mentions" to content.countMentions(),
                    "reply_type" to "Text",
                    "update" to "False"
            )

            state.annotations.annotations[annotationId]?.let { annotation ->
                annotation.acl?.courseId?.let { courseId ->
                    state.courses.courses[courseId]?.let { course ->
                        data += FormAnalytics.courseProperties(course)
                    }
                }
            }

            return AnalyticsEvent.MapAction("Add Note Reply", data)
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.createAnnotationReply(annotationId, sessionId, CreatedTextBody(RawUserContent.Text(content)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // The reply list for the annotation is re-fetched instead of adding the new reply
            // locally.
            dispatch(FetchAnnotationReplies(annotationId))
        }
    }

    /**
     * mentions is fixed at 0 because there is no text to count.
     */
    class PostAudioReply(val annotationId: String, val uploadId: String, val sessionId: String?) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction? {
            val data = mutableMapOf<String, Any?>(
                    "mentions" to 0,
                    "reply_type" to "Audio",
                    "update" to "False"
            )

            state.annotations.annotations[annotationId]?.let { annotation ->
                annotation.acl?.courseId?.let { courseId ->
                    state.courses.courses[courseId]?.let { course ->
                        data += FormAnalytics.courseProperties(course)
                    }
                }
            }

            return AnalyticsEvent.MapAction("Add Note Reply", data)
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            // The audio content is wrapped in CreatedTextBody, the same body type used for text
            // replies.
            return client.createAnnotationReply(annotationId, sessionId, CreatedTextBody(RawUserContent.Audio(uploadId, "AMR_WB", Locale.getDefault().toAcceptLanguage(), 16000)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // The reply list is re-fetched before Success is dispatched.
            dispatch(FetchAnnotationReplies(annotationId))
            dispatch(Success())
        }
        class Success : Action
    }

    /**
     * Nothing is re-fetched after deletion. Success carries both ids, which is what the store gets
     * to act on.
     */
    class DeleteReply(val annotationId: String, val replyId: String, val sessionId: String?) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction? {
            return AnalyticsEvent.MapAction("Delete Note Reply")
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.deleteAnnotationReply(annotationId, replyId, sessionId)
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(annotationId, replyId))
        }

        data class Success(val annotationId: String, val replyId: String) : Action
    }

    class UpdateReply(val annotationId: String, val replyId: String, val text: String) : DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * An edit is reported as "Add Note Reply" with "update" = "True", the same event name used
         * for new replies.
         */
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction? {
            val data = mutableMapOf<String, Any?>(
                    "mentions" to text.countMentions(),
                    "reply_type" to "Text",
                    "update" to "True"
            )

            state.annotations.annotations[annotationId]?.let { annotation ->
                annotation.acl?.courseId?.let { courseId ->
                    state.courses.courses[courseId]?.let { course ->
                        data += FormAnalytics.courseProperties(course)
                    }
                }
            }

            return AnalyticsEvent.MapAction("Add Note Reply", data)
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.updateAnnotationReply(annotationId, replyId, TextBody(RawUserContent.Text(text)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // Only the edited reply is re-fetched, not the whole reply list.
            dispatch(FetchReply(annotationId, replyId))
        }
    }

    class FetchReply(val annotationId: String, val replyId: String) : DragonstoneRequest<AnnotationReply>() {
        override fun buildRequestCall(client: GarviraApiService): Call<AnnotationReply>? {
            return client.getAnnotationReply(annotationId, replyId)
        }

        override fun onSuccess(result: AnnotationReply, headers: Headers) {
            dispatch(AnnotationsActions.SetReply(annotationId, result))
        }
    }

    /**
     * Unlike FetchTranscript, the reply is not stored while its audio is still processing. Only
     * the callback runs then, and the reply is stored once processing is over.
     */
    class FetchTranscriptReply(val annotationId: String, val replyId: String, val transcriptIsStillProcessing: () -> Unit) : DragonstoneRequest<AnnotationReply>() {
        override fun buildRequestCall(client: GarviraApiService): Call<AnnotationReply>? {
            return client.getAnnotationReply(annotationId, replyId)
        }

        override fun onSuccess(result: AnnotationReply, headers: Headers) {
            val content = result.content
            val isProcessing = content is UserContent.Audio && content.isProcessing
            if (isProcessing) transcriptIsStillProcessing()
            else dispatch(AnnotationsActions.SetReply(annotationId, result))
        }
    }
}
