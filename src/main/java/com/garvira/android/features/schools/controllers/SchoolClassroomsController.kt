/*
 * Shows the courses of a school's Classrooms tab as a paged Epoxy list. The outer class only wires
 * the RecyclerView to an inner controller. That controller takes its props from the store's
 * classroom count for the school, gets course ids page by page from a data source factory, and
 * builds one course cell per id.
 */
package com.garvira.android.features.schools.controllers

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CourseCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.LifecycleCallbacks
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/**
 * The Classrooms tab of a school: its courses, paged from the school's classrooms; a tap opens the
 * course.
 */
class SchoolClassroomsController(
    owner: LifecycleOwner,
    schoolId: String,
    recyclerView: RecyclerView
) : LifecycleCallbacks, AppComponent {

    private val epoxyController = ClassroomsEpoxyController(owner, schoolId)

    init {
        with(recyclerView) {
            layoutManager = UnpredictiveLinearLayoutManager(context = recyclerView.context)
            adapter = epoxyController.adapter
        }
    }

    private class ClassroomsEpoxyController(owner: LifecycleOwner, private val schoolId: String) :
        BaseConnectedPagedEpoxyController<ClassroomsEpoxyController.Props, String>(owner) {

        /** Null while the school's classrooms are not fetched yet. */
        data class Props(val count: Int?)

        /**
         * The count is null until the store holds one for this school.
         */
        override fun mapStateToProps(state: AppState) = Props(state.schools.classroomCounts[schoolId])

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> =
            PagedListings.schoolClassrooms(owner, schoolId)

        /**
         * A null or empty id marks a row not loaded yet and gets a loading cell whose id includes
         * the position, so each placeholder stays distinct, for example Loading3 for position 3.
         */
        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> =
            if (item.isNullOrEmpty()) LoadingCell("Loading$currentPosition")
            else CourseCell.CourseCellView(owner, CourseCell.CourseCellData(item, hasSeparator = true))
    }
}
