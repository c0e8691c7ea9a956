/*
 * Turns the place a post goes into the three things its request needs: a privacy value, an acl,
 * and a reading context whose header value goes with the post. Course and School start at COURSE
 * and SCHOOL privacy but accept any other value. In JSON, a "kind" field picks the subclass, using
 * the names passed to each constructor.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/**
 * Where something the user posts goes: a course, a school, the user alone in the education app
 * (EducationSolo), or everybody allowed by a privacy value (Global).
 */
@JsonAdapter(PostingContext.Adapter::class)
sealed class PostingContext(val kind: String) {
    data class Course(val courseId: String, val privacy: PrivacyValue = PrivacyValue.COURSE) : PostingContext("course")
    data class School(val schoolId: String, val privacy: PrivacyValue = PrivacyValue.SCHOOL) : PostingContext("school")
    data class Global(val privacy: PrivacyValue) : PostingContext("global")
    object EducationSolo : PostingContext("education-solo")

    /**
     * EducationSolo has no privacy field of its own and always reports ME; the other kinds return
     * the privacy they hold.
     */
    val privacyValue: PrivacyValue?
        get() = when (this) {
            is Course -> privacy
            is School -> privacy
            is Global -> privacy
            EducationSolo -> PrivacyValue.ME
        }

    /** The acl sent with the post. */
    val acl: Acl
        get() = when (this) {
            is Course -> Acl.Course(value = privacy, courseId = courseId)
            is School -> Acl.School(value = privacy, schoolId = schoolId)
            is Global -> Acl.User(value = privacy)
            // Global and EducationSolo both send a user acl, so only the privacy value tells them
            // apart.
            EducationSolo -> Acl.User(value = PrivacyValue.ME)
        }

    val asReadingContext: ReadingContext
        get() = when (this) {
            is Course -> ReadingContext.Course(courseId)
            is School -> ReadingContext.School(schoolId)
            EducationSolo -> ReadingContext.Me
            is Global -> when (privacy) {
                // Global maps by privacy: ME and FRIENDS keep matching contexts, and every other
                // value, such as CLASSMATES, becomes Everybody.
                PrivacyValue.ME -> ReadingContext.Me
                PrivacyValue.FRIENDS -> ReadingContext.Friends
                else -> ReadingContext.Everybody
            }
        }

    /** The reading-context header of the post's request. */
    val headerValue: String
        get() = asReadingContext.headerValue

    class Adapter : TypedJsonAdapter<PostingContext>(
        "kind",
        mapOf(
            "course" to Course::class.java, "school" to School::class.java,
            "global" to Global::class.java, "education-solo" to EducationSolo::class.java,
        ),
        EducationSolo::class.java,
    )
}
