package com.garvira.android.extensions

import android.os.Bundle
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.features.courses.CreateClassroomFragment
import com.garvira.android.features.group.activities.GroupMembersFragment
import com.garvira.android.features.schools.SchoolFragment

// The arguments of the course, classroom editor, school and group screens, under the keys their
// put* helpers (ScreenNavigationKt) write: "course_id", "course_tab", "create_mode", "school_id",
// "school_tab", "group_id", "group_members_args".

var Bundle.courseId: String?
    get() = getString("course_id")
    set(value) = putString("course_id", value)

/** The course tab to open first; null leaves the course page on its default tab. */
var Bundle.tab: CourseFragment.Tab?
    get() = getSerializable("course_tab") as? CourseFragment.Tab
    set(value) = putSerializable("course_tab", value)

fun Bundle.modeFrom(): CreateClassroomFragment.Mode? = getSerializable("create_mode") as? CreateClassroomFragment.Mode

/** The course being edited; the editor writes it with putClassroomSubtitle. */
fun Bundle.courseIdFrom(): String? = getString("course_id")

fun Bundle.schoolIdFrom(): String? = getString("school_id")

fun Bundle.getSchoolId(): String? = getString("school_id")

fun Bundle.getSchoolTab(): SchoolFragment.TabType? = getSerializable("school_tab") as? SchoolFragment.TabType

fun Bundle.setSchoolTab(value: SchoolFragment.TabType?) = putSerializable("school_tab", value)

val Bundle.groupIdArgument: String?
    get() = getString("group_id")

val Bundle.groupMembersArgs: GroupMembersFragment.Args?
    get() = getSerializable("group_members_args") as? GroupMembersFragment.Args
