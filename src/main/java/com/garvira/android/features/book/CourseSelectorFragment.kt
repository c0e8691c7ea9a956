/*
 * A bottom sheet listing the signed-in user's courses, sorted by name, that adds the form from its
 * arguments to the course that is tapped. onViewCreated checks the form id and user id first, then
 * hands the paged controller a callback that dispatches the add request and dismisses. The
 * controller shows a loading cell for any slot whose course id is null or empty.
 */
package com.garvira.android.features.book

import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.R
import com.garvira.android.components.CourseCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.extensions.getFormId
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.models.Course
import com.garvira.android.ui.BaseBottomSheetFragment
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/**
 * Lists the signed-in user's courses; a tap adds the book of the arguments to that course and
 * closes the sheet.
 */
class CourseSelectorFragment : BaseBottomSheetFragment(R.layout.fragment_bottom_sheet_list), AppComponent {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a book or a signed-in user there is nothing to pick.
        val formId = arguments?.getFormId()
        val userId = store.state.auth.id
        if (formId == null || userId == null) {
            dismiss()
            return
        }
        // The callback captures formId, so the controller deals only in course ids; each tap sends
        // one AddBookToCourse and closes the sheet.
        view.findViewById<RecyclerView>(R.id.list_view).adapter = Controller(viewLifecycleOwner, userId) { courseId ->
            store.dispatch(CoursesRequests.AddBookToCourse(courseId, formId))
            dismiss()
        }.adapter
    }

    private class Controller(
        owner: LifecycleOwner,
        private val userId: String,
        private val onCourseClick: (courseId: String) -> Unit
    ) : BasePagedEpoxyController<String>(owner) {

        override fun buildDataSourceFactory(): PagedDataSourceFactory<String> =
            PagedListings.userCourses(owner, userId, Course.Sort.Name)

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> =
            if (item.isNullOrEmpty()) LoadingCell("Loading$currentPosition")
            else CourseCell.CourseCellView(owner, CourseCell.CourseCellData(item, hasSeparator = true).apply {
                // Only the course id the cell reports is passed on; the cell callback's second
                // argument is ignored.
                onClick = { courseId, _ -> onCourseClick(courseId) }
            })
    }
}
