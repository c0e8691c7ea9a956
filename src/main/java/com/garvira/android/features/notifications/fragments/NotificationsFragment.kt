package com.garvira.android.features.notifications.fragments

import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutIds
import app.resources.ViewIds
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.NotificationCell
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Notification
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.CoroutineFragment

/**
 * The signed-in user's notifications, newest first (the notifications destination). They are
 * fetched on every start and marked as read when the screen stops, so the unread ones stand out
 * while they are on screen.
 */
class NotificationsFragment : CoroutineFragment(LayoutIds.recyclerview) {

    private val userId: String?
        get() = (store.state as AppState).auth.id

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(ViewIds.recyclerView).apply {
            layoutManager = UnpredictiveLinearLayoutManager(context)
            adapter = EpoxyController(viewLifecycleOwner).adapter
        }
    }

    override fun onStart() {
        super.onStart()
        userId?.let { store.dispatch(NotificationsRequests.Fetch(it, limit = PAGE_SIZE)) }
    }

    override fun onStop() {
        userId?.let { store.dispatch(NotificationsRequests.MarkAsRead(it)) }
        super.onStop()
    }

    private class EpoxyController(owner: LifecycleOwner) :
        BaseConnectedEpoxyController<EpoxyController.Props>(owner) {

        /** notifications is null until the first fetch for the user lands. */
        data class Props(val notifications: List<Notification>?, val unreadCount: Int)

        override fun mapStateToProps(state: AppState) = Props(
            state.auth.id?.let { state.notifications.notifications[it] },
            state.notifications.unreadCount
        )

        override fun buildModels() {
            val notifications = props.notifications ?: run {
                LoadingCell("NotificationsLoading").addTo(this)
                return
            }
            // Newest first, so the first unreadCount notifications are the unread ones.
            notifications.forEachIndexed { index, notification ->
                NotificationCell(owner, notification, index < props.unreadCount)
                    .apply { id("Notification", notification.id) }
                    .addTo(this)
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 50
    }
}
