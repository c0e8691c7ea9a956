/*
 * Builds the view data for a reading-activity screen from the app state and the screen's
 * arguments. The companion factory looks up the form used as a book filter, then picks one of
 * three variants by the source kind in the arguments. The course variant resolves teacher and
 * student users, and the user variant resolves courses and groups. Ids with no entry in state are
 * dropped without an error.
 */
package com.garvira.android.components

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Form
import com.garvira.android.models.Group
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.User

sealed class ActivityProps {
    /**
     * Every variant carries the filter, so callers can read it without matching on the variant. It
     * is null when the form id has no loaded form.
     */
    abstract val currentBookFilter: Form?

    data class CourseProps(
        val teachers: List<User>,
        val students: List<User>,
        override val currentBookFilter: Form?
    ) : ActivityProps()

    data class UserProps(
        val courses: List<Course>,
        val groups: List<Group>,
        override val currentBookFilter: Form?
    ) : ActivityProps()

    data class FormProps(
        override val currentBookFilter: Form?
    ) : ActivityProps()

    companion object {
        fun create(state: AppState, data: ReadingActivityArgs): ActivityProps {
            // The filter is looked up once before branching, so all three variants get the same
            // value.
            val bookFilter: Form? = state
                .forms
                .objects[data.readingActivityParams.formId]

            // This when has no else branch, so a new source kind needs its own branch here before
            // the code compiles.
            return when (data.readingActivityParams.readingActivitySource) {
                is ReadingActivitySource.Course -> {
                    // mapNotNull drops ids that have no loaded user. For example, teacherIds
                    // [1,2,3] with only users 1 and 3 in state give two teachers, in id order.
                    val teachers = data
                        .readingActivityParams
                        .teacherIds
                        .mapNotNull { id -> state.users.objects[id] }
                    val students = data
                        .readingActivityParams
                        .studentIds
                        .mapNotNull { id -> state.users.objects[id] }
                    CourseProps(teachers, students, bookFilter)
                }
                is ReadingActivitySource.User -> {
                    // Courses and groups come from two different stores, courses.courses and
                    // groups.readingGroups. Missing ids are dropped, as with the users above.
                    val courses = data
                        .readingActivityParams
                        .courseIds
                        .mapNotNull { id -> state.courses.courses[id] }
                    val groups = data
                        .readingActivityParams
                        .groupIds
                        .mapNotNull { id -> state.groups.readingGroups[id] }
                    UserProps(courses, groups, bookFilter)
                }
                is ReadingActivitySource.Form -> {
                    // Only the filter applies to this source, and the id lists are ignored.
                    FormProps(bookFilter)
                }
            }
        }
    }
}
