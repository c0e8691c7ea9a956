package com.garvira.android.flux.requests

import com.garvira.android.extensions.xGarviraCount
import com.garvira.android.flux.actions.NotificationsActions
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.Notification
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Request
import com.garvira.android.network.models.BeforeBody
import com.garvira.android.network.models.RawResponse
import tw.geothings.rekotlin.Action
import app.api.GarviraApiService
import okhttp3.Headers
import retrofit2.Call

object NotificationsRequests {
    class MarkAsRead(
        val userId: String,
        private val before: EpochTimestamp = EpochTimestamp.now
    ) : DragonstoneRequest<RawResponse>() {
        /**
         * The default cutoff is taken when the request object is created, not when it is sent, and
         * goes out in whole seconds.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            return client.markNotificationsRead(
                userId,
                BeforeBody(before.seconds)
            )
        }
    }

    class Fetch(
        private val userId: String,
        private val before: EpochTimestamp = EpochTimestamp.now,
        private val limit: Int
    ) : DragonstoneRequest<List<Notification>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<Notification>> {
            return client.getNotifications(
                userId,
                before.seconds,
                limit
            )
        }

        override fun onSuccess(result: List<Notification>, headers: Headers) {
            // Notifications without a type are dropped here, so neither the store nor the
            // related-entity fetches below ever see them.
            val notifications = result.filter { it.type != null }
            // The total comes from a response header and falls back to 0 when the header is
            // absent.
            dispatch(
                NotificationsActions.SetUserNotifications(
                    userId,
                    notifications,
                    headers.xGarviraCount() ?: 0
                )
            )

            // Sets keep each id once even when several notifications reference the same entity, so
            // no batch request carries duplicates.
            val userIds = hashSetOf<String>()
            val groupIds = hashSetOf<String>()
            val annotationIds = hashSetOf<String>()
            val commentActivityPairs = hashSetOf<Pair<String, String>>()
            val courseIds = hashSetOf<String>()
            val schoolIds = hashSetOf<String>()
            val activityIds = hashSetOf<String>()
            val reviewIds = hashSetOf<String>()
            // Read-aloud ids are grouped per reading context because each batch fetch takes a
            // single context.
            val readAloudContextIds = mutableMapOf<ReadingContext, MutableSet<String>>()
            val replyIdsToFetch = mutableMapOf<String, MutableSet<String>>()

            notifications.forEach { notification ->
                notification.follower?.let { userIds.add(it) }
                notification.requester?.let { userIds.add(it) }
                notification.inviter?.let { userIds.add(it) }
                notification.readingGroupId?.let { groupIds.add(it) }
                notification.annotation?.let { annotationIds.add(it) }
                // A comment is fetched together with its activity, so the pair is recorded only
                // when both ids are present.
                notification.activity?.let { activityId ->
                    notification.comment?.let { commentId ->
                        commentActivityPairs.add(Pair(activityId, commentId))
                    }
                }
                notification.source?.let { userIds.add(it) }
                notification.courseId?.let { courseIds.add(it) }
                notification.schoolId?.let { schoolIds.add(it) }
                notification.readAloudId?.let {
                    readAloudContextIds.getOrPut(notification.readingContext) { mutableSetOf() }
                        .add(it)
                }
                notification.accepter?.let { userIds.add(it) }
                // Reporter and user are collected only for notifications that carry a report.
                if (notification.reported != null) {
                    when (notification.reported.type) {
                        Notification.Reported.Type.Annotation -> {
                            annotationIds.add(notification.reported.id)
                        }
                        Notification.Reported.Type.AnnotationReply -> {
                            // Reported annotation replies are fetched one by one right away, and
                            // only when the parent annotation id is known.
                            if (notification.annotation != null) {
                                dispatch(
                                    AnnotationsRequests.FetchReply(
                                        notification.annotation,
                                        notification.reported.id
                                    )
                                )
                            }
                        }
                        Notification.Reported.Type.Activity -> {
                            activityIds.add(notification.reported.id)
                        }
                        Notification.Reported.Type.ActivityComment -> {
                            if (notification.activity != null) {
                                commentActivityPairs.add(notification.activity to notification.reported.id)
                            }
                        }
                        Notification.Reported.Type.ReadAloudReply -> {
                            if (notification.readAloudId != null) {
                                // Reply ids are grouped under their read aloud; without that id
                                // the reply is skipped.
                                replyIdsToFetch.getOrPut(notification.readAloudId) { mutableSetOf() }
                                    .add(notification.reported.id)
                            }
                        }
                        Notification.Reported.Type.Review -> {
                            reviewIds.add(notification.reported.id)
                        }
                        else -> Unit
                    }
                    notification.reporter?.let { userIds.add(it) }
                    userIds.add(notification.user)
                }
            }
            // Batch requests are dispatched even when their id list is empty.
            dispatch(BooksRequests.BatchFetchReviews(reviewIds.toList()))
            dispatch(FeedRequests.BatchFetchFeedItems(activityIds.toList()))
            dispatch(UserRequests.BatchFetch(userIds.toList()))
            dispatch(GroupsRequests.BatchFetch(groupIds.toList()))
            dispatch(AnnotationsRequests.BatchFetch(annotationIds.toList()))
            dispatch(FeedRequests.BatchFetchComments(commentActivityPairs.toList()))
            dispatch(CoursesRequests.BatchFetch(courseIds.toList()))
            dispatch(SchoolRequests.BatchFetch(schoolIds.toList()))

            readAloudContextIds.forEach { (readingContext, readAloudIds) ->
                dispatch(
                    ReadAloudsRequests.BatchFetchByIds(readAloudIds.toList(), readingContext)
                )
            }
            replyIdsToFetch.forEach { (readAloudId, replyIds) ->
                replyIds.forEach { replyId ->
                    dispatch(ReadAloudsRequests.FetchReply(readAloudId, replyId))
                }
            }
        }
    }

    class FetchUnreadCount(private val userId: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> {
            // Only the count header is used; the response has no body.
            return client.checkUserNotifications(userId, EpochTimestamp.now.seconds)
        }

        override fun onSuccess(headers: Headers) {
            dispatch(NotificationsActions.SetUnreadCount(headers.xGarviraCount() ?: 0))
        }
    }

    class FetchRequests(val offset: Int, private val limit: Int) :
        DragonstoneRequest<List<Request>>() {
        data class Success(
            val requests: List<Request>,
            val offset: Int,
            val count: Int?
        ) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<List<Request>> {
            return client.getInvitations(limit, offset)
        }

        override fun onSuccess(result: List<Request>, headers: Headers) {
            // UNKNOWN requests are left out of Success, and count stays null here when the header
            // is missing.
            val requests = result.filter { it.type != Request.Type.UNKNOWN }
            val count = headers.xGarviraCount()
            dispatch(Success(requests, offset, count))

            // Group and course ids come from the unfiltered result, so UNKNOWN requests still
            // trigger these fetches.
            val groupIds = result.mapNotNull { it.readingGroupId }
            this.dispatch(GroupsRequests.BatchFetch(groupIds))

            val courseIds = result.mapNotNull { it.courseId }
            this.dispatch(CoursesRequests.BatchFetch(courseIds))
        }
    }
}
