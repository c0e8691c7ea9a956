package com.garvira.android.models

/**
 * An education invitation, looked up by its code: what it does (join a course or a school as a
 * teacher or student) and the names to prefill sign-up with.
 */
data class Invite(
    /** The invitation code, which redeeming sends back. */
    val code: String = "",
    val action: Action = Action(),
    val firstName: String? = null,
    val lastName: String? = null,
) {
    /** type is one of ActionTypes. */
    data class Action(
        val type: String = "",
        val course: Course? = null,
        val school: School? = null,
    )

    data class Course(val courseId: String = "", val name: String = "")

    object ActionTypes {
        const val TEACHER = "teacher"
        const val STUDENT = "student"

        fun asAccountType(type: String): AccountType? = when (type) {
            TEACHER -> AccountType.TEACHER
            STUDENT -> AccountType.STUDENT
            else -> null
        }
    }
}
