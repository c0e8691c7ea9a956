/*
 * Defines the feed's network operations as request objects built on DragonstoneRequest. Each one
 * builds a Retrofit call from GarviraApiService in buildRequestCall, reading the shared `state`
 * where it needs the signed-in user, and reacts in onSuccess or onFailure by dispatching store
 * actions and follow-up requests. Writes such as posting, commenting, editing, deleting and
 * pinning chain into fetches that reload what they changed. Every request that returns feed items
 * (GetFeed, FetchFeedItem, FetchFeedItemTranscript, BatchFetchFeedItems, FetchPinnedItem) hands
 * them to onFeedItemsFetched. That function collects the ids those items refer to and dispatches
 * batch fetches for them. Requests that implement ReportedAction also build an analytics MapAction
 * in analyticsEvent.
 */
package com.garvira.android.flux.requests

import com.google.gson.Gson

import android.widget.Toast

import retrofit2.Call

import com.garvira.android.extensions.countMentions
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.xGarviraCount
import com.garvira.android.extensions.toAcceptLanguage
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.CommentActions
import com.garvira.android.flux.actions.FeedActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Comment
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedType
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.RawUserContent
import com.garvira.android.models.UserContent
import com.garvira.android.network.models.ActivityIdBody
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.CommentResponse
import com.garvira.android.network.models.ContentBody
import com.garvira.android.network.models.CreatedTextBody
import com.garvira.android.network.models.PrivacyBody
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.TextBody

import tw.geothings.rekotlin.Action

import java.util.Locale

import okhttp3.RequestBody
import okhttp3.Headers
import okhttp3.MediaType

import app.resources.StringIds

import app.api.ApiException
import app.api.GarviraApiService

import app.analytics.Action.MapAction
import app.analytics.FormAnalytics
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.getReadingContext

/**
 * Requests are nested classes, so callers name them as FeedRequests.GetFeed, FeedRequests.PinItem
 * and so on. They are usually created and then dispatched like any other action.
 */
object FeedRequests {

    /**
     * Fetches one page of a feed. offset and limit page through it; the defaults ask for the first
     * 50 items.
     */
    class GetFeed(
            val type: FeedType,
            val offset: Int = 0,
            val limit: Int = 50
    ) : DragonstoneRequest<List<FeedItem>>() {
        /**
         * The main feed is requested only for a signed-in user, and null comes back instead of a
         * call when auth.id is null. Every other feed type is addressed by its own endpoint and
         * feedId, with no auth check here.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<List<FeedItem>>? = when (type) {
            FeedType.Main -> if (state.auth.id != null) client.getFeed(offset, limit) else null
            else -> client.getFeedItems(type.endpoint, id = type.feedId, offset = offset, limit = limit)
        }

        override fun onSuccess(result: List<FeedItem>, headers: Headers) {
            // The total comes from the count response header and falls back to 0 when that header
            // is missing. offset goes with the page so the stored feed can tell where this page
            // belongs.
            dispatch(FeedActions.SetFeed(type, result, headers.xGarviraCount() ?: 0, offset))
            // Comment counts for every item on the page are asked for in one batch request, not
            // one request per item.
            dispatch(BatchCommentCount(result.map(FeedItem::id)))
            // Loads the users, groups, quotes and other entities that the items on this page refer
            // to.
            onFeedItemsFetched(result, dispatch)
        }
    }

    /**
     * Posts an already uploaded audio recording, named by uploadId, to a feed with the given
     * privacy.
     */
    class PostAudioToFeed(
            private val feedType: FeedType,
            val uploadId: String,
            val privacy: PrivacyValue,
            val created: EpochTimestamp = EpochTimestamp.now) : DragonstoneRequest<RawResponse>(), ReportedAction {

        /**
         * Only a signed-in user produces an event; null is returned otherwise. "mentions" is fixed
         * at 0 because an audio post has no text to scan.
         */
        override fun analyticsEvent(state: AppState): MapAction? {
            val mappings = mutableMapOf(
                    "feed_type" to feedType.kind,
                    "mentions" to 0,
                    "privacy" to FormAnalytics.privacyName(privacy),
                    "post_type" to "Audio")
            // putAll runs after the fixed keys, so any key that feedProperties also returns
            // replaces the value set above.
            mappings.putAll(FormAnalytics.feedProperties(feedType))

            val event = MapAction("Post to Feed", mappings)
            return if (state.auth.id != null) {
                event
            } else {
                null
            }
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            // With no signed-in user, a login request is dispatched carrying this request, and
            // null is returned in place of a call.
            val userId = state.auth.id ?: run {
                dispatch(AuthActions.RequestLogin(this))
                return null
            }

            // The main feed cannot be posted to, so it maps to null and the elvis swaps in the
            // poster's own feed. For example, Main with userId "u1" posts to FeedType.User("u1"),
            // while a group feed type is used as given.
            val ensuredFeedType: FeedType = when (feedType) {
                is FeedType.Main -> null
                else -> feedType
            }
                ?: FeedType.User(userId)

            // The body carries the upload id, the fixed codec name and sample value, and the
            // device locale converted to an Accept-Language tag.
            return client.postToFeed(
                    ensuredFeedType.endpoint,
                    ensuredFeedType.feedId,
                    ContentBody.build(RawUserContent.Audio(uploadId, "AMR_WB", Locale.getDefault().toAcceptLanguage(), 16000), privacy))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // The refresh uses the original feedType, which may still be Main, not the user feed
            // that was posted to. It asks for only 20 items.
            dispatch(GetFeed(feedType, limit = 20))
            dispatch(FeedbackAction.ShowSnackbar(StringIds.POSTED))

            // Dispatched last, after the refresh and the snackbar, as a plain signal that the
            // audio post finished.
            dispatch(Success())
        }


        class Success : Action
    }

    /**
     * Text version of PostToFeed. Login handling, the Main-to-user-feed swap and the refresh all
     * match PostAudioToFeed.
     */
    class PostToFeed(
            private val feedType: FeedType,
            val text: String,
            val privacy: PrivacyValue) : DragonstoneRequest<RawResponse>(), ReportedAction {

        /**
         * "mentions" counts the mentions found in the post text. The event is still dropped for a
         * signed-out user.
         */
        override fun analyticsEvent(state: AppState): MapAction? {
            val mappings = mutableMapOf(
                    "feed_type" to feedType.kind,
                    "mentions" to text.countMentions(),
                    "privacy" to FormAnalytics.privacyName(privacy),
                    "post_type" to "Text")
            mappings.putAll(FormAnalytics.feedProperties(feedType))

            val event = MapAction("Post to Feed", mappings)
            return if (state.auth.id != null) {
                event
            } else {
                null
            }
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            val userId = state.auth.id ?: run {
                dispatch(AuthActions.RequestLogin(this))
                return null
            }

            val ensuredFeedType: FeedType = when (feedType) {
                is FeedType.Main -> null
                else -> feedType
            }
                ?: FeedType.User(userId)

            return client.postToFeed(
                    ensuredFeedType.endpoint,
                    ensuredFeedType.feedId,
                    ContentBody.build(RawUserContent.Text(text), privacy))
        }

        /**
         * Unlike the audio post, no Success action is dispatched after a text post.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(GetFeed(feedType, limit = 20))
            dispatch(FeedbackAction.ShowSnackbar(StringIds.POSTED))
        }
    }

    /**
     * Adds a text comment to the feed item named feedItemId.
     */
    class PostComment(
            val feedItemId: String,
            val content: String) : DragonstoneRequest<CommentResponse>(), ReportedAction {

        /**
         * Starts as the construction time, but buildRequestCall overwrites it. The time sent is
         * therefore the moment the call is built.
         */
        private var timestamp: EpochTimestamp = EpochTimestamp.now

        override fun analyticsEvent(state: AppState): MapAction {
            return MapAction("Comment Feed Activity", mapOf(
                    "mentions" to content.countMentions(),
                    "update" to "False",
                    "comment_type" to "Text"))
        }

        override fun buildRequestCall(client: GarviraApiService): Call<CommentResponse> {
            timestamp = EpochTimestamp.now
            // The comment body carries the text and the creation time in seconds.
            return client.createActivityComment(feedItemId, CreatedTextBody(RawUserContent.Text(content), timestamp.seconds))
        }

        /**
         * Reloads the item's whole comment list, then fetches the new comment by the id the server
         * returned. That single comment is also set on its own in the store.
         */
        override fun onSuccess(result: CommentResponse, headers: Headers) {
            dispatch(FetchCommentsForFeedItem(feedItemId))
            dispatch(FetchComment(feedItemId, result.id))
        }
    }

    /**
     * Audio counterpart of PostComment. No timestamp is built here, so CreatedTextBody gets only
     * the audio content.
     */
    class PostAudioComment(
            val feedItemId: String,
            val uploadId: String) : DragonstoneRequest<CommentResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState): MapAction {
            return MapAction("Comment Feed Activity", mapOf(
                    "mentions" to 0,
                    "update" to "False",
                    "comment_type" to "Audio"))
        }

        override fun buildRequestCall(client: GarviraApiService): Call<CommentResponse> {
            return client.createActivityComment(
                    feedItemId,
                    CreatedTextBody(RawUserContent.Audio(uploadId, "AMR_WB", Locale.getDefault().toAcceptLanguage(), 16000))
            )
        }

        override fun onSuccess(result: CommentResponse, headers: Headers) {
            dispatch(FetchCommentsForFeedItem(feedItemId))
            dispatch(FetchComment(feedItemId, result.id))

            dispatch(Success())
        }

        class Success : Action
    }

    /**
     * Loads one comment and stores it through CommentActions.SetComment.
     */
    class FetchComment(
            val feedItemId: String,
            private val commentId: String) : DragonstoneRequest<Comment>() {

        override fun buildRequestCall(client: GarviraApiService): Call<Comment> = client.getComment(feedItemId, commentId)

        override fun onSuccess(result: Comment, headers: Headers) {
            dispatch(CommentActions.SetComment(result))
        }
    }

    /**
     * Gets comment counts for many feed items in one batch call. Each item becomes a HEAD request,
     * so only response headers come back and no comment bodies.
     */
    class BatchCommentCount(val feedItemIds: List<String>) : DragonstoneRequest<List<BatchResponseItem<Void>>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Void>>> {
            // Each sub-request targets /activities/{id}/comments. The list is serialised with Gson
            // into the JSON body of the batch call.
            val reqEntities = feedItemIds.map { id -> Batch(method = "HEAD", relativeUrl = "/activities/$id/comments") }
            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(reqEntities))
            return client.batchVoidAck(body)
        }

        /**
         * Pairs each response with the id at the same index. This needs the result to be no longer
         * than feedItemIds, since feedItemIds[index] throws otherwise. Example: ids [a, b] with
         * headers giving 3 and none gives {a=3, b=0}. If an id repeats, toMap keeps the last
         * count.
         */
        override fun onSuccess(result: List<BatchResponseItem<Void>>, headers: Headers) {
            // Responses come back in the order of the requested feed items
            val countsById = result.mapIndexed { index, item -> feedItemIds[index] to (item.headers.xGarviraCount() ?: 0) }.toMap()
            dispatch(CommentActions.SetBatchCommentsCount(countsById))
        }
    }

    /**
     * feedType may be null. Then the server delete still runs, but no feed in the store is told to
     * drop the item.
     */
    class DeleteFeedItem(
            val feedType: FeedType?,
            val feedItemId: String) : DragonstoneRequest<RawResponse>(), ReportedAction {

        /**
         * The event has only a name and no properties.
         */
        override fun analyticsEvent(state: AppState): MapAction? = MapAction("Delete Feed Activity")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.deleteActivity(feedItemId)
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            feedType?.let {
                dispatch(FeedActions.DeleteFeedItem(it, feedItemId))
            }
        }
    }

    /**
     * Edits a comment's text. Both success and failure fetch the comment again, so the store ends
     * up showing whatever the server now holds.
     */
    class UpdateComment(
            val feedItemId: String,
            private val commentId: String,
            val text: String) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState): MapAction {
            return MapAction("Comment Feed Activity", mapOf(
                    "mentions" to text.countMentions(),
                    "update" to "True",
                    "comment_type" to "Text"))
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.updateComment(feedItemId, commentId, TextBody(RawUserContent.Text(text)))
        }

        /**
         * The usual failure handling runs first, then the refetch replaces any edited text held
         * locally with the server's copy.
         */
        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            dispatch(FetchComment(feedItemId, commentId))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FetchComment(feedItemId, commentId))
        }
    }

    /**
     * The response has no body (Void), so the headers-only onSuccess overload is the one
     * overridden.
     */
    class UpdateFeedPost(
            private val feedItemId: String,
            private val text: String) : DragonstoneRequest<Void>(), ReportedAction {

        override fun analyticsEvent(state: AppState): MapAction {
            return MapAction("Update Feed Item", mapOf(
                    "item" to feedItemId)
            )
        }

        override fun buildRequestCall(client: GarviraApiService): Call<Void> {
            return client.updateActivityText(feedItemId, TextBody(RawUserContent.Text(text)))
        }

        override fun onSuccess(headers: Headers) {
            // After the snackbar the item is fetched again. This stores the edited text and
            // reloads what it refers to.
            dispatch(FeedbackAction.ShowSnackbar(StringIds.POSTED))
            dispatch(FetchFeedItem(feedItemId))
        }
    }

    /**
     * Deletes one comment from a feed item.
     */
    class DeleteComment(
            val feedItemId: String,
            val commentId: String) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState): MapAction? {
            return MapAction("Delete Feed Activity Comment")
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.deleteActivityComment(feedItemId, commentId)
        }

        /**
         * The item's comments are read again, without the deleted one.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FetchCommentsForFeedItem(feedItemId))
        }
    }

    /**
     * Pins activityId in the given feed. A toast reports the outcome either way, and success
     * reloads the feed's pinned item.
     */
    class PinItem(
            private val feedType: FeedType,
            private val activityId: String,
            private val feedItemType: FeedItem.FeedItemType) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState): MapAction {
            val mappings = mutableMapOf(
                    "feed_item" to activityId,
                    "feed_item_type" to feedItemType.analyticsName)
            mappings.putAll(FormAnalytics.feedProperties(feedType))

            return MapAction("Pin Feed Item", mappings)
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            // The feed goes in the path and the activity id in the body.
            return client.pinFeedItem(feedType.endpoint, feedType.feedId, ActivityIdBody(activityId))
        }

        override fun onFailure(error: Throwable) {
            super.onFailure(error)

            // The error toast is shown after the normal failure handling has run.
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.ERROR)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // The pinned item is fetched again after the toast, so the store sees the new pin.
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.ITEM_PINNED), Toast.LENGTH_SHORT))
            dispatch(FetchPinnedItem(feedType))
        }
    }

    /**
     * Removes the pin from a feed. feedItemId and feedItemType are used only for analytics, since
     * the call names just the feed.
     */
    class UnpinItem(
            private val feedType: FeedType,
            private val feedItemId: String,
            private val feedItemType: FeedItem.FeedItemType) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState): MapAction {
            val mappings = mutableMapOf(
                    "feed_item" to feedItemId,
                    "feed_item_type" to feedItemType.analyticsName)
            mappings.putAll(FormAnalytics.feedProperties(feedType))

            return MapAction("Unpin Feed Item", mappings)
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.unpinFeedItem(feedType.endpoint, feedType.feedId)
        }

        override fun onFailure(error: Throwable) {
            super.onFailure(error)

            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.ERROR)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // Unlike the pin toast, no length is passed here.
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.ITEM_UNPINNED)))
            dispatch(FetchPinnedItem(feedType))
        }
    }

    /**
     * Fetches a comment and stores it, then invokes transcriptIsStillProcessing when that comment
     * is audio whose transcript is not ready yet.
     */
    class FetchCommentTranscript(
            private val feedItemId: String,
            private val commentId: String,
            private val transcriptIsStillProcessing: () -> Unit) : DragonstoneRequest<Comment>() {
        override fun buildRequestCall(client: GarviraApiService) = client.getComment(feedItemId, commentId)

        override fun onSuccess(result: Comment, headers: Headers) {
            super.onSuccess(result, headers)

            dispatch(CommentActions.SetComment(result))

            val audioContent = result.content as? UserContent.Audio
            // The safe cast gives null for non-audio content, and `== true` treats that null as
            // done. The callback runs only for audio that is still processing.
            if (audioContent?.isProcessing == true) {
                transcriptIsStillProcessing()
            }
        }
    }

    /**
     * Loads one feed item, stores it and loads what it refers to.
     */
    class FetchFeedItem(private val feedItemId: String) : DragonstoneRequest<FeedItem>() {

        override fun buildRequestCall(client: GarviraApiService) = client.getActivity(feedItemId)

        override fun onSuccess(result: FeedItem, headers: Headers) {
            dispatch(FeedActions.SetFeedItem(result))

            onFeedItemsFetched(listOf(result), dispatch)
        }
    }

    /**
     * Fetches a FeedItem and calls back while its audio transcript is still processing
     */
    class FetchFeedItemTranscript(
            private val feedItemId: String,
            private val transcriptIsStillProcessing: () -> Unit
    ) : DragonstoneRequest<FeedItem>() {
        override fun buildRequestCall(client: GarviraApiService) = client.getActivity(feedItemId)

        /**
         * Does the same work as FetchFeedItem first. The processing check and callback come after
         * the item and its related entities are dispatched.
         */
        override fun onSuccess(result: FeedItem, headers: Headers) {
            super.onSuccess(result, headers)

            dispatch(FeedActions.SetFeedItem(result))

            onFeedItemsFetched(listOf(result), dispatch)

            (result.content as? UserContent.Audio)?.let { audio ->
                if (audio.isProcessing) {
                    transcriptIsStillProcessing()
                }
            }
        }
    }

    /**
     * Loads one page of an item's comments, by default the first 100.
     */
    class FetchCommentsForFeedItem(
            private val feedItemId: String,
            val offset: Int = 0,
            val limit: Int = 100) : DragonstoneRequest<List<Comment>>() {

        override fun buildRequestCall(client: GarviraApiService) = client.getActivityComments(
                feedItemId,
                offset,
                limit)

        override fun onSuccess(result: List<Comment>, headers: Headers) {
            // Unlike GetFeed, a missing count header is passed on as null rather than 0.
            dispatch(CommentActions.SetFeedComments(feedItemId, result, offset, headers.xGarviraCount()))
            // Authors are de-duplicated so each user is fetched once, however many comments they
            // wrote.
            dispatch(UserRequests.BatchFetch(result.map(Comment::userId).distinct()))
        }
    }

    /**
     * Each pair is (feed item id, comment id). The pairs become GET sub-requests sent in one batch
     * call.
     */
    class BatchFetchComments(private val commentsIds: List<Pair<String, String>>) : DragonstoneRequest<List<BatchResponseItem<Comment>>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Comment>>> {
            val reqEntities = commentsIds.map { pair ->
                Batch(method = "GET", relativeUrl = "/activities/${pair.first}/comments/${pair.second}") }
            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(reqEntities))
            return client.batchFetchComments(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<Comment>>, headers: Headers) {
            // Sub-responses without a body are dropped. Only comments that came back are stored,
            // and their authors are then fetched.
            val comments = result.mapNotNull { it.body }
            dispatch(CommentActions.SetComments(comments))
            dispatch(UserRequests.BatchFetch(comments.map(Comment::userId).distinct()))
        }
    }

    /**
     * Being a data class, two instances with equal id lists are equal to each other.
     */
    data class BatchFetchFeedItems(private val feedItemIds: List<String>) : DragonstoneRequest<List<BatchResponseItem<FeedItem>>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<FeedItem>>> {
            val reqEntities = feedItemIds.map { id -> Batch(method = "GET", relativeUrl = "/activities/$id") }
            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(reqEntities))
            return client.batchFetchFeedItems(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<FeedItem>>, headers: Headers) {
            // Items whose sub-response had no body are skipped. Each remaining item is set one by
            // one, and then all of them go to onFeedItemsFetched together.
            val feedItems = result.mapNotNull { it.body }
            for (feedItem in feedItems) {
                dispatch(FeedActions.SetFeedItem(feedItem))
            }
            onFeedItemsFetched(feedItems, dispatch)
        }
    }

    /**
     * Changes an item's privacy. rollbackPrivacyValue travels inside the request, so the Failure
     * action, which carries this request as source, gives a handler both the new and the previous
     * value.
     */
    data class UpdateFeedItemPrivacy(
            val feedType: FeedType?,
            val feedItemId: String,
            val privacyValue: PrivacyValue,
            val rollbackPrivacyValue: PrivacyValue? = null) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState): MapAction {
            val mappings = mutableMapOf(
                    "privacy" to FormAnalytics.privacyName(privacyValue))

            // Feed properties are added only when the item's feed is known.
            feedType?.let {
                mappings.putAll(FormAnalytics.feedProperties(feedType))
            }

            return MapAction("Set Feed Activity Privacy", mappings)
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            return client.updateActivityPrivacy(feedItemId, PrivacyBody.build(privacyValue))
        }

        /**
         * Nothing is dispatched when the update succeeds.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
        }

        override fun onFailure(error: Throwable) {
            super.onFailure(error)

            // API errors are reported by their HTTP status code. Any other throwable is passed on
            // whole in error.
            when (error) {
                is ApiException -> {
                    dispatch(Failure(this, httpStatus = error.code()))
                }
                else -> {
                    dispatch(Failure(this, error = error))
                }
            }
        }

        /**
         * Exactly one of httpStatus or error is set by onFailure.
         */
        data class Failure(
                val source: UpdateFeedItemPrivacy,
                val httpStatus: Int? = null,
                val error: Throwable? = null
        ) : Action

    }

    /**
     * 404 is listed under Unreported. This matches onFailure, which reads a 404 as "nothing
     * pinned" rather than as an error.
     */
    @RequestAction.Unreported(httpCodes = [404])
    class FetchPinnedItem(private val feedType: FeedType) : DragonstoneRequest<FeedItem>() {

        /**
         * The main feed has no pinned item, so null comes back for it instead of a call.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<FeedItem>? {
            return when (feedType) {
                FeedType.Main -> null
                else -> client.getPinnedFeedItem(feedType.endpoint,feedType.feedId)
            }
        }

        override fun onFailure(error: Throwable) {
            super.onFailure(error)

            // Only an ApiException with code 404 becomes Success(null), which clears the pin for
            // this feed. Every other failure gets only the usual handling.
            when (error) {
                is ApiException -> {
                    // Nothing pinned
                    if(error.code() == 404) dispatch(Success(null,feedType))
                }
            }
        }

        override fun onSuccess(result: FeedItem, headers: Headers) {
            dispatch(Success(result, feedType))

            // The pinned item may refer to users, books and so on, so those are loaded as they
            // would be for any other item.
            onFeedItemsFetched(listOf(result), dispatch)
        }

        /**
         * pinnedFeedItem is null when the feed has nothing pinned.
         */
        data class Success(
            val pinnedFeedItem: FeedItem?,
            val feedType: FeedType) : Action
    }
}

/** The store's dispatch, as the feed helpers below take it. */
typealias Dispatch = (Action) -> Unit

/**
 * Collects every id that the given items refer to, then dispatches one batch request per kind of
 * entity. Sets merge duplicates across items, but reviewIds is a list and keeps them. All the
 * plain batch requests are dispatched even when their list is empty. Quotes and read-alouds tied
 * to a course, a school or a reading context get one request per context.
 */
fun onFeedItemsFetched(items: List<FeedItem>, dispatch: Dispatch) {
    val quoteIds = mutableSetOf<String>()
    val quoteIdsByCourseId = mutableMapOf<String, Set<String>>()
    val quoteIdsBySchoolId = mutableMapOf<String, Set<String>>()
    val annotationIds = mutableSetOf<String>()
    val formIds = mutableSetOf<String>()
    val userIds = mutableSetOf<String>()
    val groupIds = mutableSetOf<String>()
    val schoolIds = mutableSetOf<String>()
    val courseIds = mutableSetOf<String>()
    val bookIds = mutableSetOf<String>()
    val reviewIds = mutableListOf<String>()
    val readAloudIdsByReadingContext = mutableMapOf<ReadingContext, Set<String>>()

    items.forEach { item ->
        item.highlights?.mapNotNull { it.quoteId }?.let { items ->
            val courseId = item.courseId
            val schoolId = item.schoolId
            // A course takes priority over a school. An item with courseId "c1" and schoolId "s1"
            // files its quotes under "c1" only, and quotes go to the context-free set only when
            // both ids are null.
            when {
                courseId != null -> quoteIdsByCourseId[courseId] = quoteIdsByCourseId[courseId].orEmpty().plus(items)
                schoolId != null -> quoteIdsBySchoolId[schoolId] = quoteIdsBySchoolId[schoolId].orEmpty().plus(items)
                else -> quoteIds.addAll(items)
            }
        }
        // map is used only for its side effect of adding each highlight's annotation ids to the
        // set.
        item.highlights?.mapNotNull { it.annotationsIds }?.map { annotationIds.addAll(it) }
        item.userId?.let { userIds.add(it) }
        item.creator?.let { userIds.add(it) }
        // Authors, creators, friends and listed users all go into the one userIds set, so each
        // user is fetched once.
        item.friendIds?.let { userIds.addAll(it) }
        item.formId?.let { formIds.add(it) }
        item.readingGroupId?.let { groupIds.add(it) }
        item.userIds?.let { userIds.addAll(it) }
        item.courseId?.let { courseIds.add(it) }
        item.schoolId?.let { schoolIds.add(it) }
        item.bookId?.let { bookIds.add(it) }
        item.reviewId?.let { reviewIds.add(it) }
        // Empty lists are skipped, so no context gets an entry without ids to fetch.
        item.readAloudIds?.let { ids ->
            if (ids.isNotEmpty()) {
                val readingContext = item.getReadingContext()
                // Items that share a reading context merge their ids into one set, which is then
                // fetched in one request.
                readAloudIdsByReadingContext[readingContext] = readAloudIdsByReadingContext[readingContext].orEmpty().plus(ids)
            }
        }
        // The course named in the item's acl is also loaded, alongside the item's own courseId.
        item.acl?.courseId?.let { courseIds.add(it) }
        // targetId means a different entity for each post type. Other item types add nothing, and
        // the when's value is unused.
        when (item.itemType) {
            FeedItem.FeedItemType.POST_USER -> { item.targetId?.let { userIds.add(it) } }
            FeedItem.FeedItemType.POST_READING_GROUP -> { item.targetId?.let { groupIds.add(it) } }
            FeedItem.FeedItemType.POST_SCHOOL -> { item.targetId?.let { schoolIds.add(it) } }
            FeedItem.FeedItemType.POST_COURSE -> { item.targetId?.let { courseIds.add(it) } }
            else -> null
        }
    }

    dispatch(AnnotationsRequests.BatchFetch(annotationIds.toList()))
    // The null context marks the quotes that belong to neither a course nor a school.
    dispatch(QuotesRequests.BatchFetchById(quoteIds.toList(), null))
    quoteIdsByCourseId.forEach {
        val courseId = it.key
        val quoteIds = it.value.toList()
        dispatch(QuotesRequests.BatchFetchById(quoteIds, ReadingContext.Course(courseId)))
    }
    quoteIdsBySchoolId.forEach {
        val schoolId = it.key
        val quoteIds = it.value.toList()
        dispatch(QuotesRequests.BatchFetchById(quoteIds, ReadingContext.School(schoolId)))
    }
    dispatch(FormsRequests.BatchFetch(formIds.toList()))
    dispatch(UserRequests.BatchFetch(userIds.toList()))
    dispatch(GroupsRequests.BatchFetch(groupIds.toList()))
    // Member counts are fetched for the same groups that are being loaded.
    dispatch(GroupsRequests.BatchFetchMembersCount(groupIds.toList()))
    dispatch(SchoolRequests.BatchFetch(schoolIds.toList()))
    dispatch(CoursesRequests.BatchFetch(courseIds.toList()))
    dispatch(BooksRequests.BatchFetch(bookIds.toList()))
    dispatch(BooksRequests.BatchFetchReviews(reviewIds.toList()))
    // One read-aloud request is dispatched per reading context, each with that context's ids.
    readAloudIdsByReadingContext.forEach {
        val readingContext = it.key
        val readAloudIds = it.value.toList()
        dispatch(ReadAloudsRequests.BatchFetchByIds(readAloudIds, readingContext))
    }
}
