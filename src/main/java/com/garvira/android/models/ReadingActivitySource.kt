/*
 * Models where reading activity comes from: a form, a user or a course, each tagged with a type
 * string and serialized through ReadingActivitySourceAdapter.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(ReadingActivitySourceAdapter::class)
sealed class ReadingActivitySource(val type: String) {
    data class Form(val formId: String, override val readingContext: ReadingContext?) : ReadingActivitySource("form")
    data class User(val userId: String) : ReadingActivitySource("user")
    data class Course(val courseId: String) : ReadingActivitySource("course")

    /**
     * Form overrides this with its stored context, Course builds one from courseId, and User
     * always yields null.
     */
    open val readingContext: ReadingContext?
        get() = if (this is Course) ReadingContext.Course(courseId) else null
}
