package com.garvira.android.models

/** A course's totals, or one student's in it; readingTime is in seconds. */
data class CourseStats(
    val students: Int? = null,
    val notes: Int = 0,
    val highlights: Int = 0,
    val comments: Int = 0,
    val pagesRead: Int = 0,
    val readingTime: Float = 0f,
)
