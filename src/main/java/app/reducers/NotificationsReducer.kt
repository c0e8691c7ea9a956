package app.reducers

import com.garvira.android.extensions.overwriteAt
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.NotificationsActions
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.NotificationsState
import com.garvira.android.models.Request
import tw.geothings.rekotlin.Action

/**
 * Actions not listed below return the incoming notifications state unchanged, as the same
 * instance.
 */
fun reduceNotifications(action: Action, state: AppState): NotificationsState {
    var notificationsState = state.notifications
    return when (action) {
        is NotificationsActions.SetUserNotifications -> {
            // Incoming notifications go first, so on a repeated id distinctBy keeps the new copy,
            // and new items lead the list.
            val notificationsByUserId = action.notifications
                    .plus(notificationsState.notifications[action.userId].orEmpty())
                    .distinctBy { it.id }
                    .let {
                        // The resulting map holds only this user's entry. Notifications stored
                        // under any other user id are not carried over.
                        mapOf(action.userId to it)
                    }
            // Only unreadCount changes here; hasUnread keeps its previous value.
            notificationsState.copy(
                    notifications = notificationsByUserId,
                    unreadCount = action.unreadCount
            )
        }
        is NotificationsActions.SetUnreadCount -> {
            notificationsState.copy(
                    hasUnread = action.unreadCount > 0,
                    unreadCount = action.unreadCount
            )
        }
        is NotificationsRequests.MarkAsRead -> {
            // This is set as soon as the request action arrives, and unreadCount is left
            // untouched.
            notificationsState.copy(hasUnread = false)
        }
        is NotificationsRequests.FetchRequests.Success -> {
            val requests = notificationsState.requests.overwriteAt(
                    items = action.requests,
                    offset = action.offset,
                    fallback = Request(token = "token", type = Request.Type.UNKNOWN)
            )
            // A missing count from the response is stored as 0.
            notificationsState.copy(requests = requests, totalCount = action.count ?: 0)
        }
        is CoursesRequests.AcceptCourseRequest.Success -> {
            // An unknown token returns the same state instance. A known one is removed once, as
            // its first equal element.
            notificationsState.requests.find { it.token == action.token }
                    ?.let {
                        val newRequests = notificationsState.requests - it
                        notificationsState.copy(requests = newRequests)
                    } ?: notificationsState
        }
        is CoursesRequests.DeleteCourseRequest.Success -> {
            notificationsState.requests.find { it.token == action.token }
                    ?.let {
                        val newRequests = notificationsState.requests - it
                        notificationsState.copy(requests = newRequests)
                    } ?: notificationsState
        }
        is GroupsRequests.DeleteGroupRequest -> {
            notificationsState.requests.find { it.token == action.token }
                    ?.let {
                        val newRequests = notificationsState.requests - it
                        notificationsState.copy(requests = newRequests)
                    } ?: notificationsState
        }
        is GroupsRequests.DeclineGroupRequest -> {
            notificationsState.requests.find { it.token == action.token }
                    ?.let {
                        val newRequests = notificationsState.requests - it
                        notificationsState.copy(requests = newRequests)
                    } ?: notificationsState
        }
        is GroupsRequests.AcceptGroupRequest -> {
            // Inside the inline apply, the return exits reduceNotifications. An unknown token
            // therefore yields the original state, not a copy.
            notificationsState.requests.toMutableList()
                    .apply {
                        val currentRequest = find { it.token == action.token }
                                ?: return notificationsState
                        // remove drops only the first element equal to the match, so duplicate
                        // requests stay.
                        remove(currentRequest)
                    }
                    .let { notificationsState.copy(requests = it) }
        }
        is UserRequests.AcceptFriendRequest -> {
            notificationsState.requests.toMutableList()
                    .apply {
                        val currentRequest = find { it.token == action.token }
                                ?: return notificationsState
                        remove(currentRequest)
                    }
                    .let { notificationsState.copy(requests = it) }
        }
        is UserRequests.DeleteFriendRequest -> {
            notificationsState.requests.toMutableList()
                    .apply {
                        val currentRequest = find { it.token == action.token }
                                ?: return notificationsState
                        remove(currentRequest)
                    }
                    .let { notificationsState.copy(requests = it) }
        }

        is GroupsRequests.RemovePendingInvitation -> {
            notificationsState.requests.toMutableList()
                    .apply {
                        val currentRequest = find { it.token == action.token }
                                ?: return notificationsState
                        remove(currentRequest)
                    }
                    .let { notificationsState.copy(requests = it) }
        }

        is AuthActions.SetAuth -> NotificationsState()

        else -> notificationsState
    }
}
