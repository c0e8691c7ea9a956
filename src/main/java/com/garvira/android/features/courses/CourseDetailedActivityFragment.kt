package com.garvira.android.features.courses

import com.garvira.android.features.courses.CourseTabFragment.Companion.withCourse
import com.garvira.android.flux.requests.CoursesRequests

/**
 * The Detailed activity tab of a course (its teachers only): each student's totals over the
 * statistics' time range, or all time when none is set.
 */
class CourseDetailedActivityFragment : CourseTabFragment() {

    override fun createController() = TabCourseDetailedActivityEpoxyController(viewLifecycleOwner, courseId)

    override fun onStart() {
        super.onStart()
        val courses = store.state.courses
        courses.courses[courseId]?.studentIds?.let { studentIds ->
            store.dispatch(
                CoursesRequests.FetchStudentsStats(courseId, studentIds, courses.startTime ?: 0L, courses.endTime ?: System.currentTimeMillis())
            )
        }
    }

    companion object {
        fun create(courseId: String) = CourseDetailedActivityFragment().withCourse(courseId)
    }
}
