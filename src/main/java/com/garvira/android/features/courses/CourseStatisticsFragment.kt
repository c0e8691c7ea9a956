package com.garvira.android.features.courses

import android.os.Bundle
import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.course.ui.CoursePickerModel
import app.course.ui.CourseStatsModel
import com.garvira.android.features.courses.CourseTabFragment.Companion.withCourse
import com.garvira.android.flux.actions.CourseActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.CoursesState
import com.garvira.android.ui.base.BaseConnectedEpoxyController

/**
 * The Statistics tab of a course: the student and book pickers over the course's totals, reading
 * and contributions charts. Each change of the picks or of the time range fetches the statistics
 * again.
 */
class CourseStatisticsFragment : CourseTabFragment() {

    /** What the statistics are fetched for; null until a time range is set. */
    private data class Query(val start: Long, val end: Long, val studentId: String?, val formId: String?)

    override fun createController() = Controller(viewLifecycleOwner, courseId)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        store.connect(viewLifecycleOwner, { state -> state.courses.query() }) { query, oldQuery ->
            if (query != null && query != oldQuery) fetch(query)
        }
    }

    override fun onStart() {
        super.onStart()
        // Without a picked range, the last STEPS days up to now.
        if (store.state.courses.endTime == null) {
            val end = System.currentTimeMillis()
            store.dispatch(CourseActions.UpdateTimeRange(end - STEPS * DAY, end))
        }
        // The pickers list the course's students and books.
        store.dispatch(CoursesRequests.Fetch(courseId, true, true))
    }

    private fun CoursesState.query(): Query? {
        val start = startTime ?: return null
        val end = endTime ?: return null
        return Query(start, end, selectedStudentId, selectedFormId)
    }

    private fun fetch(query: Query) {
        store.dispatch(CoursesRequests.FetchStats(courseId, query.start, query.end, query.studentId, query.formId))
        store.dispatch(CoursesRequests.FetchLeaderboard(courseId, query.start, query.end, STEPS, null, query.formId))
        query.studentId?.let {
            store.dispatch(CoursesRequests.FetchLeaderboard(courseId, query.start, query.end, STEPS, it, query.formId))
        }
        store.dispatch(CoursesRequests.FetchContributions(courseId, query.start, query.end, STEPS, query.studentId, query.formId))
    }

    class Controller(owner: LifecycleOwner, private val courseId: String) :
        BaseConnectedEpoxyController<CourseStatsModel.Data>(owner) {

        override fun mapStateToProps(state: AppState): CourseStatsModel.Data = state.courses.let { courses ->
            CourseStatsModel.Data(
                courseStats = courses.stats[courseId],
                globalActivity = courses.activity[courseId],
                globalActivityUpdatedTime = courses.activityEndTime[courseId],
                // The student's reading shows only for the student picked now.
                studentActivity = courses.selectedStudentId?.let { courses.studentActivity[courseId] },
                contributions = courses.contributions[courseId],
                contributionsUpdatedTime = courses.contributionsEndTime[courseId],
                endTime = courses.endTime,
                selectedStudentId = courses.selectedStudentId,
                accountType = state.currentUser?.accountType
            )
        }

        override fun buildModels() {
            CoursePickerModel(owner, courseId).addTo(this)
            CourseStatsModel(courseId, props).addTo(this)
        }
    }

    companion object {
        /** The statistics cover STEPS periods of a day. */
        private const val STEPS = 30
        private const val DAY = 24 * 60 * 60 * 1000L

        fun create(courseId: String) = CourseStatisticsFragment().withCourse(courseId)
    }
}
