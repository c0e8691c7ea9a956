package com.garvira.android.features.reader.activities

import androidx.annotation.DrawableRes
import com.garvira.android.R
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.School

/** What the reader's toolbar pill shows for the reading context. */
sealed class ReadingContextChrome {
    /** Reading alone. */
    object Icon : ReadingContextChrome()

    /** A context shown by an icon of the app. */
    data class Resource(@DrawableRes val resId: Int) : ReadingContextChrome()

    /** A course: its picture. */
    data class Person(val person: Course) : ReadingContextChrome()

    /** A reading group: its picture. */
    data class Group(val group: com.garvira.android.models.Group) : ReadingContextChrome()

    /** A school: its picture. */
    data class Community(val community: School) : ReadingContextChrome()
}

/** Null when the course, group or school of the context is not in the store yet. */
fun toReadingContextChrome(readingContext: ReadingContext, state: AppState): ReadingContextChrome? =
    when (readingContext) {
        ReadingContext.Me -> ReadingContextChrome.Icon
        ReadingContext.Friends -> ReadingContextChrome.Resource(R.drawable.ic_reading_context_friends)
        ReadingContext.Everybody, ReadingContext.Unknown ->
            ReadingContextChrome.Resource(R.drawable.ic_reading_context_everybody)
        is ReadingContext.Course ->
            state.courses.courses[readingContext.courseId]?.let { ReadingContextChrome.Person(it) }
        is ReadingContext.Group ->
            state.groups.readingGroups[readingContext.groupId]?.let { ReadingContextChrome.Group(it) }
        is ReadingContext.School ->
            state.schools.schools[readingContext.schoolId]?.let { ReadingContextChrome.Community(it) }
    }
