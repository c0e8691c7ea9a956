package com.garvira.android.flux.actions

import com.garvira.android.models.Notification
import tw.geothings.rekotlin.Action

/** Notifications fetched for user [userId], and the count of unread ones. */
object NotificationsActions {
    data class SetUserNotifications(val userId: String, val notifications: List<Notification>, val unreadCount: Int) : Action
    data class SetUnreadCount(val unreadCount: Int) : Action
}
