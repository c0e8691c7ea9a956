package com.garvira.android.components

import android.content.Context
import app.resources.StringIds
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openFeedItem
import com.garvira.android.extensions.openGroup
import com.garvira.android.extensions.openSchool
import com.garvira.android.extensions.openUser
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Notification
import com.garvira.android.models.User

/**
 * What a notification row shows: the picture of the user who acted, a sentence naming them and
 * the event, and where a tap leads.
 */
data class NotificationProps(
    val notification: Notification,
    val actor: User?
) {
    val imageUrl: String? get() = actor?.image


    fun buildText(context: Context): CharSequence {
        val name = actor?.username?.let { "@$it" } ?: ""
        val resId = notification.run {
            when {
                reported != null -> StringIds.notificationReported
                follower != null -> StringIds.notificationFollower
                requester != null -> StringIds.notificationRequester
                inviter != null -> StringIds.notificationInviter
                accepter != null -> StringIds.notificationAccepter
                comment != null -> StringIds.notificationComment
                annotation != null -> StringIds.notificationAnnotation
                readAloudId != null -> StringIds.notificationReadAloud
                else -> StringIds.notificationOther
            }
        }
        return context.getString(resId, name)
    }

    /** Opens the group, course, school or feed item the notification is about, else the user. */
    fun open(context: Context) {
        notification.run {
            when {
                readingGroupId != null -> context.openGroup(readingGroupId)
                courseId != null -> context.openCourse(courseId)
                schoolId != null -> context.openSchool(schoolId)
                activity != null -> context.openFeedItem(activity)
                else -> context.openUser(actorIdOf(notification))
            }
        }
    }
}

object NotificationPropsFactory {
    fun create(state: AppState, notification: Notification) =
        NotificationProps(notification, state.users.objects[actorIdOf(notification)])
}

/** The id of the user who acted: the follower, requester, inviter, accepter or reporter. */
private fun actorIdOf(notification: Notification): String =
    notification.run { follower ?: requester ?: inviter ?: accepter ?: reporter ?: source ?: user }
