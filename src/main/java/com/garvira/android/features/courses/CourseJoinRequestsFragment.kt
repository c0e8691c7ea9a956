/*
 * Shows a course's pending join requests page by page and lets the viewer accept or decline each
 * one. The controller gets its rows from a paged data source for this course, and its props from
 * the store's request count for the course. Each loaded request becomes a tappable cell. A tap
 * opens a dialog, and each of its two buttons dispatches a store request carrying the request's
 * token and the course id.
 */
package com.garvira.android.features.courses

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import app.resources.StringIds
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView
import com.garvira.android.components.LoadingCell
import com.garvira.android.features.courses.CourseTabFragment.Companion.withCourse
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Request
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/**
 * The Requests tab of a course (its teachers only): the students asking to join. A tap on a
 * request asks whether to accept or decline it.
 */
class CourseJoinRequestsFragment : CourseTabFragment() {

    override fun createController() = Controller(viewLifecycleOwner, courseId)

    class Controller(owner: LifecycleOwner, private val courseId: String) :
        BaseConnectedPagedEpoxyController<Controller.Props, Request>(owner), AppComponent {

        /** Null until the first page of requests is fetched. */
        data class Props(val count: Int?)

        // The count is keyed by course id, so the props stay null until this course's count is in
        // the state.
        override fun mapStateToProps(state: AppState) = Props(state.courses.requestsCount[courseId])

        override fun buildDataSourceFactory(): PagedDataSourceFactory<Request> = PagedListings.courseRequests(owner, courseId)

        // A null item or one with an empty token shows a loading cell keyed by its position. A
        // real request is keyed by its token, so each request keeps a distinct Epoxy id as pages
        // load.
        override fun buildItemModel(currentPosition: Int, item: Request?): EpoxyModel<*> =
            if (item == null || item.token.isEmpty()) LoadingCell("Loading$currentPosition")
            else CellView.DefaultCell(
                CellView.CellData(title = item.requester?.name?.toString(), showSeparator = true)
                    .apply { onClickAction = { onRequestClick(item, it) } }
            ).id("Request", item.token)

        // The two requests take their arguments in different orders: accept takes the token first,
        // and delete takes the course id first.
        private fun onRequestClick(request: Request, context: Context) {
            AlertDialog.Builder(context)
                .setTitle(request.requester?.name?.toString())
                .setMessage(StringIds.courseJoinRequestMessage)
                .setPositiveButton(StringIds.acceptRequest) { _, _ ->
                    store.dispatch(CoursesRequests.AcceptCourseRequest(request.token, courseId))
                }
                .setNegativeButton(StringIds.declineRequest) { _, _ ->
                    store.dispatch(CoursesRequests.DeleteCourseRequest(courseId, request.token))
                }
                .show()
        }
    }

    companion object {
        fun create(courseId: String) = CourseJoinRequestsFragment().withCourse(courseId)
    }
}
