package com.garvira.android.flux.states

import com.garvira.android.models.Request
import com.garvira.android.models.School

/**
 * Schools by id; for each school its teachers, students and classrooms (ids, "" where a page is
 * missing) with their totals, and its pending requests to join.
 */
data class SchoolState(
    val schools: Map<String, School> = emptyMap(),
    val teachers: Map<String, List<String>> = emptyMap(),
    val teacherCounts: Map<String, Int?> = emptyMap(),
    val students: Map<String, List<String>> = emptyMap(),
    val studentCounts: Map<String, Int?> = emptyMap(),
    val classrooms: Map<String, List<String>> = emptyMap(),
    val classroomCounts: Map<String, Int?> = emptyMap(),
    val joinRequests: Map<String, PagedData<Request>> = emptyMap(),
)
