package com.garvira.android.flux.states

import com.garvira.android.models.Course
import com.garvira.android.models.CourseStats
import com.garvira.android.models.Request
import com.garvira.android.models.Result

/**
 * Courses by id; for each course its pending requests to join and their total, and its students'
 * statistics by student id. [lastSyncedCourseId] is the course a classroom import made last, or
 * its failure; null while an import runs.
 */
data class CoursesState(
    val courses: Map<String, Course> = emptyMap(),
    val requests: Map<String, List<Request>> = emptyMap(),
    val requestsCount: Map<String, Int> = emptyMap(),
    val studentStats: Map<String, Map<String, CourseStats>> = emptyMap(),
    val lastSyncedCourseId: Result<String>? = null,
)
