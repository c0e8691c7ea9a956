package com.garvira.android.flux.actions

import tw.geothings.rekotlin.Action

/** What the course screen's statistics show: the student, the book and the time range picked. */
object CourseActions {
    data class SetSelectedStudentId(val studentId: String?) : Action
    data class SetSelectedFormId(val formId: String?) : Action
    /** From [start] to [end], in epoch milliseconds; null for no bound. */
    data class UpdateTimeRange(val start: Long?, val end: Long?) : Action
}
