/*
 * Shows a crossline of users as a full-width row whose inner RecyclerView holds one
 * UserMiniatureCell per user ID, each tagged for click tracking. Binding dispatches a single batch
 * fetch for all of those IDs.
 */
package com.garvira.android.components.bookstore

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.analytics.FormAnalytics
import app.resources.R
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.components.UserMiniatureCell
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.models.BookstoreContent

data class BookstoreCrosslineUsersEpoxyModel(
        private val owner: LifecycleOwner,
        private val crosslineUsers: BookstoreContent.Crossline.Users
): BaseBookstoreCrosslineEpoxyModel(R.layout.view_bookstore_crossline_users) {
    init {
        // The id comes from the crossline's string form, so models with equal content share an id.
        id("BookstoreCrosslineUsers", crosslineUsers.toString())

        // Returning the total span count makes the row span every grid column.
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override val crossline: BookstoreContent.Crossline
        get() = crosslineUsers

    override fun getRecyclerView(view: View): RecyclerView =
            view.findViewById(R.id.recyclerView)

    override fun bind(view: View) {
        super.bind(view)
        store.dispatch(UserRequests.BatchFetch(crosslineUsers.userIds))
    }

    override fun buildItems(controller: EpoxyController) {
        crosslineUsers.userIds.forEachIndexed { index, userId ->
            val userMiniature = UserMiniatureCell(owner, userId)
            // The index keeps ids distinct when the same user ID appears twice in the list.
            userMiniature.id("User", index.toString(), userId)
            userMiniature.setTrackingId("Store - Click Crossline User")
            userMiniature.setTrackingProperties(FormAnalytics.crosslineProperties(crosslineUsers, userId))
            userMiniature.addTo(controller)
        }
    }
}
