package com.garvira.android.flux.states

import com.garvira.android.models.Course
import com.garvira.android.models.CourseContributionItem
import com.garvira.android.models.CourseLeaderboardItem
import com.garvira.android.models.CourseStats
import com.garvira.android.models.Request
import com.garvira.android.models.Result

/**
 * Courses by id; for each course its pending requests to join and their total, and its students'
 * statistics by student id. [lastSyncedCourseId] is the course a classroom import made last, or
 * its failure; null while an import runs. The statistics tab's student, book and time range
 * (epoch milliseconds) pick what the course's [stats], [activity] (the whole course's reading),
 * [studentActivity] (the picked student's) and [contributions] hold; the end times (in seconds)
 * tell which range the activity and the contributions were fetched for.
 */
data class CoursesState(
    val courses: Map<String, Course> = emptyMap(),
    val requests: Map<String, List<Request>> = emptyMap(),
    val requestsCount: Map<String, Int> = emptyMap(),
    val studentStats: Map<String, Map<String, CourseStats>> = emptyMap(),
    val lastSyncedCourseId: Result<String>? = null,
    val selectedStudentId: String? = null,
    val selectedFormId: String? = null,
    val startTime: Long? = null,
    val endTime: Long? = null,
    val stats: Map<String, CourseStats> = emptyMap(),
    val activity: Map<String, List<CourseLeaderboardItem>> = emptyMap(),
    val activityEndTime: Map<String, Long> = emptyMap(),
    val studentActivity: Map<String, List<CourseLeaderboardItem>> = emptyMap(),
    val contributions: Map<String, List<CourseContributionItem>> = emptyMap(),
    val contributionsEndTime: Map<String, Long> = emptyMap(),
)
