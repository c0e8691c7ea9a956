package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/** A course (a classroom) of a school, with its teachers, students and forms. */
data class Course(
    val id: String = "",
    val name: String = "",
    val image: String? = null,
    val cover: String? = null,
    val level: String? = null,
    val subject: String? = null,
    val kind: Kind? = null,
    val school: School? = null,
    val teacherIds: List<String> = emptyList(),
    val studentIds: List<String>? = null,
    val formIds: List<String>? = null,
    val codes: SchoolCodes? = null,
    /** Set when the course is synchronised from another service ("google", "microsoft"). */
    val grantType: GrantType? = null,
    val archived: Boolean = false,
    val hasSubscription: Boolean = false,
    /** True when the course is not offered as a reading context. */
    val readerContextDeactivated: Boolean? = null,
    val can: Can? = null,
    val me: Me? = null,
) {
    enum class Kind {
        @SerializedName("premium") PREMIUM,
    }

    /** The orders in which the API lists courses; key is the value of its sort parameter. */
    enum class Sort(val key: String) {
        Name("name"),
        LatestActivity("-latest_activity"),
    }

    data class GrantType(val id: String? = null, val slug: String? = null)

    data class Can(val edit: Boolean = false)

    /** request is the token of the current user's pending join request. */
    data class Me(val member: Boolean = false, val request: String? = null)

    val imageUrlOrDefault: String
        get() = image ?: DEFAULT_IMAGE

    val coverUrlOrDefault: String
        get() = cover ?: Group.DEFAULT_COVER

    companion object {
        const val DEFAULT_IMAGE = "https://assets.example/defaults/avatar-course.png"
    }
}
