package com.garvira.android.flux.states

import com.garvira.android.models.Notification
import com.garvira.android.models.Request

/**
 * The notifications of each user by user id, newest first, and the unread count; the requests
 * (friend, group, course) waiting for the current user, and their total.
 */
data class NotificationsState(
    val notifications: Map<String, List<Notification>> = emptyMap(),
    val unreadCount: Int = 0,
    val hasUnread: Boolean = false,
    val requests: List<Request> = emptyList(),
    val totalCount: Int = 0,
) {
    /** The requests' total, as the request list shows it. */
    val requestsCount: Int
        get() = totalCount
}
