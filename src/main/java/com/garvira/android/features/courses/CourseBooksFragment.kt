/*
 * The Books tab of a course. Its controller pages the course's form ids into book cells bound to
 * this course, and shows a loading cell for any slot whose id is null or empty. The controller is
 * connected to the store: its props are the number of form ids the course has.
 */
package com.garvira.android.features.courses

import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.BookCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.features.courses.CourseTabFragment.Companion.withCourse
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/** The Books tab of a course: the course's books; a book cell of a course offers its removal. */
class CourseBooksFragment : CourseTabFragment() {

    override fun createController() = Controller(viewLifecycleOwner, courseId)

    class Controller(owner: LifecycleOwner, private val courseId: String) :
        BaseConnectedPagedEpoxyController<Int, String>(owner) {

        // A course that is missing from the store, or has no form ids, gives 0.
        override fun mapStateToProps(state: AppState) = state.courses.courses[courseId]?.formIds?.size ?: 0

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> = PagedListings.courseForms(owner, courseId)

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> =
            if (item.isNullOrEmpty()) LoadingCell("Loading$currentPosition")
            else BookCell.BookCellListItem(
                owner,
                BookCell.CellData.FormCellData(item, container = BookCell.CellTarget.Course(courseId))
            )
    }

    companion object {
        fun create(courseId: String) = CourseBooksFragment().withCourse(courseId)
    }
}
