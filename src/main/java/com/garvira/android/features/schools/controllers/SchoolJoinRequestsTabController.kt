/*
 * Lists a school's pending join requests in a paged Epoxy list and lets the user accept or decline
 * each. The inner controller pages Request items, takes its props from the number of loaded
 * requests the store holds for the school, and builds one clickable cell per request. A click
 * comes back to onRequestClick, which opens a dialog. The dialog's buttons dispatch an accept or a
 * delete request carrying the school id and the request's token.
 */
package com.garvira.android.features.schools.controllers

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import app.resources.StringIds
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView
import com.garvira.android.components.LoadingCell
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Request
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.LifecycleCallbacks
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/**
 * The Requests tab of a school: the pending requests to join it, paged. A tap on a request asks
 * whether to accept or decline it.
 */
class SchoolJoinRequestsTabController(
    owner: LifecycleOwner,
    private val schoolId: String,
    recyclerView: RecyclerView
) : LifecycleCallbacks, AppComponent {

    /**
     * onRequestClick is handed to the inner controller as a function reference, so cells can call
     * back into this class, which dispatches to the store.
     */
    private val epoxyController = JoinRequestsEpoxyController(owner, schoolId, ::onRequestClick)

    init {
        with(recyclerView) {
            layoutManager = UnpredictiveLinearLayoutManager(context = recyclerView.context)
            adapter = epoxyController.adapter
        }
    }

    /**
     * context is the one supplied by the clicked cell's click action, and the dialog is built in
     * it.
     */
    private fun onRequestClick(request: Request, context: android.content.Context) {
        // The title is the requester's name, or null when the request has no requester or no name;
        // after either button dispatches, the dialog closes.
        AlertDialog.Builder(context)
            .setTitle(request.requester?.name?.toString())
            .setMessage(StringIds.schoolJoinRequestMessage)
            .setPositiveButton(StringIds.acceptRequest) { _, _ ->
                store.dispatch(SchoolRequests.AcceptJoinRequest(schoolId, request.token))
            }
            .setNegativeButton(StringIds.declineRequest) { _, _ ->
                store.dispatch(SchoolRequests.DeleteJoinRequest(schoolId, request.token))
            }
            .show()
    }

    private class JoinRequestsEpoxyController(
        owner: LifecycleOwner,
        private val schoolId: String,
        private val onRequestClick: (Request, android.content.Context) -> Unit
    ) : BaseConnectedPagedEpoxyController<JoinRequestsEpoxyController.Props, Request>(owner) {

        /** Null while the school's requests are not fetched yet. */
        data class Props(val count: Int?)

        /**
         * Props hold only the count of loaded items, which is null until the school's requests are
         * in the store.
         */
        override fun mapStateToProps(state: AppState) = Props(state.schools.joinRequests[schoolId]?.items?.size)

        override fun buildDataSourceFactory(): PagedDataSourceFactory<Request> =
            PagedListings.schoolJoinRequests(owner, schoolId)

        /**
         * An item that is null or has an empty token counts as not loaded and gets a
         * position-keyed loading cell. Loaded items are keyed by their token, so each request
         * keeps its own model id across rebuilds.
         */
        override fun buildItemModel(currentPosition: Int, item: Request?): EpoxyModel<*> =
            if (item == null || item.token.isEmpty()) LoadingCell("Loading$currentPosition")
            else CellView.DefaultCell(
                CellView.CellData(title = item.requester?.name?.toString(), showSeparator = true)
                    .apply { onClickAction = { onRequestClick(item, it) } }
            ).id("Request", item.token)
    }
}
