/*
 * Lists the signed-in user's notifications from the store and marks the first ones as unread. Each
 * onStart with a user id dispatches a fetch of up to PAGE_SIZE notifications, then a request to
 * mark them read. The store maps the auth id, that user's list and the unread count to Props.
 * render passes them to the controller, and setting the list triggers a rebuild.
 */
package com.garvira.android.features.notifications.fragments

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.NotificationCell
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.requests.NotificationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Notification
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreFragment
import resources.R

/**
 * The signed-in user's notifications, newest first, the unread ones marked. Opening the screen
 * fetches them and marks them as read.
 */
class NotificationsFragment : StoreFragment<NotificationsFragment.Props>(R.layout.fragment_toolbar_list) {

    data class Props(val userId: String?, val notifications: List<Notification>?, val unreadCount: Int)

    private val controller = Controller()

    /**
     * The list is looked up by user id, so it is null while signed out or while nothing is stored
     * for that user yet.
     */
    override fun mapStateToProps(state: AppState) = Props(
        state.auth.id,
        state.auth.id?.let { state.notifications.notifications[it] },
        state.notifications.unreadCount
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(R.id.toolbar).apply {
            setTitle(R.string.notifications)
            setToolbarBackNavigation(this@NotificationsFragment)
        }
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = UnpredictiveLinearLayoutManager(context)
            adapter = controller.adapter
        }
    }

    override fun onStart() {
        super.onStart()
        // Without a user id, neither request is sent.
        store.state.auth.id?.let {
            store.dispatch(NotificationsRequests.Fetch(it, limit = PAGE_SIZE))
            store.dispatch(NotificationsRequests.MarkAsRead(it))
        }
    }

    override fun onDestroyView() {
        view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter = null
        super.onDestroyView()
    }

    override fun render(props: Props, oldProps: Props?) {
        // The unread count is the one of the first render, so the rows stay marked while the
        // screen is open even after they are marked as read.
        controller.unreadCount = oldProps?.let { controller.unreadCount } ?: props.unreadCount
        controller.notifications = props.notifications
    }

    private inner class Controller : BaseEpoxyController() {
        /**
         * A plain field with no rebuild of its own. render assigns it before notifications, whose
         * setter starts the build that reads it.
         */
        var unreadCount = 0
        var notifications: List<Notification>? = null
            set(value) {
                field = value
                requestModelBuild()
            }

        override fun buildModels() {
            // A null list builds no rows at all; only an empty list shows the no-notifications
            // placeholder.
            val notifications = notifications ?: return
            if (notifications.isEmpty()) {
                EmptyDataSourcePlaceholder.PlaceholderModel(
                    EmptyDataSourcePlaceholder.PlaceholderData(titleResId = R.string.noNotifications)
                ).addTo(this)
                return
            }
            // A row counts as unread by its position. With unreadCount 3, rows 0, 1 and 2 are
            // marked. Each model id uses the notification id, so a row keeps its identity when the
            // list changes.
            notifications.forEachIndexed { index, notification ->
                NotificationCell(viewLifecycleOwner, notification, index < unreadCount)
                    .id("Notification", notification.id)
                    .addTo(this)
            }
        }
    }

    private companion object {
        /**
         * The limit sent with each fetch in onStart.
         */
        const val PAGE_SIZE = 50
    }
}
