/*
 * Holds the query settings for a reading activity list: a source, a sort key and several filter
 * lists, all empty by default. Every helper returns a changed copy through copy() and leaves the
 * receiver as it was, so callers must keep the returned value. hasNoFilter and
 * noAnnotationFilterAreSelected then test the result.
 */
package com.garvira.android.models

data class ReadingActivityParams(
    val readingActivitySource: ReadingActivitySource,
    val sortKey: ReadingActivitySortKey = ReadingActivitySortKey.FORM,
    val colors: List<ReadingActivityFilter.Color> = emptyList(),
    val annotationKinds: List<ReadingActivityFilter.AnnotationKind> = emptyList(),
    val types: List<ReadingActivityFilter.Type> = emptyList(),
    val formId: String? = null,
    val teacherIds: List<String> = emptyList(),
    val studentIds: List<String> = emptyList(),
    val memberIds: List<String> = emptyList(),
    val groupIds: List<String> = emptyList(),
    val courseIds: List<String> = emptyList(),
)

fun ReadingActivityParams.removeAllTeachers() =
    copy(
        teacherIds = emptyList(),
    )

fun ReadingActivityParams.removeAllStudents() =
    copy(
        studentIds = emptyList(),
    )

fun ReadingActivityParams.removeAllGroups() =
    copy(
        groupIds = emptyList(),
    )

fun ReadingActivityParams.removeAllCourses() =
    copy(
        courseIds = emptyList(),
    )

/**
 * add=true replaces colors with allColors outright rather than merging. add=false subtracts every
 * element found in allColors, e.g. [a, b, c] minus [a, c] leaves [b].
 */
fun ReadingActivityParams.addOrRemoveAllColors(add: Boolean, allColors: List<ReadingActivityFilter.Color>) =
    if (add) copy(colors = allColors)
    else copy(colors = colors - allColors)

fun ReadingActivityParams.addOrRemoveAllKinds(add: Boolean, allAnnotationKinds: List<ReadingActivityFilter.AnnotationKind>) =
    if (add) copy(annotationKinds = allAnnotationKinds)
    else copy(annotationKinds = annotationKinds - allAnnotationKinds)

/**
 * Adding appends even when the color is already present, and removing drops only the first
 * matching occurrence.
 */
fun ReadingActivityParams.addOrRemoveColorFilters(add: Boolean, color: ReadingActivityFilter.Color) =
    copy(colors = if (add) colors + color else colors - color)

fun ReadingActivityParams.addOrRemoveKind(add: Boolean, annotationKind: ReadingActivityFilter.AnnotationKind) =
    copy(annotationKinds = if (add) annotationKinds + annotationKind else annotationKinds - annotationKind)

fun ReadingActivityParams.addOrRemoveTypeFilters(add: Boolean, type: ReadingActivityFilter.Type) =
    copy(types = if (add) types + type else types - type)

/**
 * Toggles the id: if present it is removed, if absent it is appended, so these toggles never
 * create duplicates.
 */
fun ReadingActivityParams.addOrRemoveTeacherFilters(teacherId: String) =
    copy(teacherIds = if (teacherIds.contains(teacherId)) teacherIds - teacherId else teacherIds + teacherId)

fun ReadingActivityParams.addOrRemoveStudentFilters(studentId: String) =
    copy(studentIds = if (studentIds.contains(studentId)) studentIds - studentId else studentIds + studentId)

fun ReadingActivityParams.addOrRemoveGroupsFilters(groupId: String) =
    copy(groupIds = if (groupIds.contains(groupId)) groupIds - groupId else groupIds + groupId)

fun ReadingActivityParams.addOrRemoveCourseFilters(courseId: String) =
    copy(courseIds = if (courseIds.contains(courseId)) courseIds - courseId else courseIds + courseId)

/**
 * Ignores readingActivitySource, sortKey and formId; true only when all eight lists are empty.
 */
fun ReadingActivityParams.hasNoFilter(): Boolean =
    listOf(
        colors,
        annotationKinds,
        types,
        teacherIds,
        studentIds,
        memberIds,
        groupIds,
        courseIds,
    ).all { it.isEmpty() }

/**
 * Colors and the id lists play no part here; a single Annotations entry in types makes this false.
 */
fun ReadingActivityParams.noAnnotationFilterAreSelected(): Boolean =
    annotationKinds.isEmpty() && types.none { it is ReadingActivityFilter.Type.Annotations }
