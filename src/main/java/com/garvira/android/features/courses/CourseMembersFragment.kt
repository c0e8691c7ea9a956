/*
 * Lists a course's students as user cells drawn from the store. Each start dispatches a fetch of
 * the course. The controller maps the course's student ids and edit right to props, then builds
 * the rows from them. A single loading cell stands in until the course is present, and then there
 * is one cell per student id.
 */
package com.garvira.android.features.courses

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.UserCell
import com.garvira.android.features.courses.CourseTabFragment.Companion.withCourse
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.BaseConnectedEpoxyController

/**
 * The Students tab of a course: its students, fetched with the course. Those who can edit the
 * course can remove a student.
 */
class CourseMembersFragment : CourseTabFragment() {

    override fun createController() = Controller(viewLifecycleOwner, courseId)

    override fun onStart() {
        super.onStart()
        // Dispatched on every start, so coming back to the tab fetches the course again.
        store.dispatch(CoursesRequests.Fetch(courseId, true, true))
    }

    class Controller(owner: LifecycleOwner, private val courseId: String) :
        BaseConnectedEpoxyController<Controller.Props>(owner) {

        /** studentIds is null until the course is loaded. */
        data class Props(val studentIds: List<String>?, val canEdit: Boolean)

        override fun mapStateToProps(state: AppState): Props {
            val course = state.courses.courses[courseId]
            /**
             * A missing course or a missing permission object gives false, so cells fall back to
             * info mode.
             */
            return Props(course?.studentIds, course?.can?.edit == true)
        }

        override fun buildModels() {
            val studentIds = props.studentIds
            // A null list means the course has not loaded yet. An empty list builds no rows at
            // all.
            if (studentIds == null) {
                LoadingCell("LoadIndicator").addTo(this)
                return
            }
            // Each cell gets the course id so a remove in REMOVE mode knows which course to act
            // on.
            studentIds.forEach { studentId ->
                UserCell.UserCellItem(
                    owner,
                    UserCell.UserCellData(
                        userId = studentId,
                        mode = if (props.canEdit) UserCell.UserCellMode.REMOVE else UserCell.UserCellMode.INFO,
                        courseId = courseId
                    )
                ).addTo(this)
            }
        }
    }

    companion object {
        fun create(courseId: String) = CourseMembersFragment().withCourse(courseId)
    }
}
