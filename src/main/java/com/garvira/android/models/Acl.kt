package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/**
 * Who may see a piece of user content and what the current user may do with it. The JSON carries
 * the kind under "type": "user" (shared by privacy value, or with reading groups), "course" or
 * "school".
 */
@JsonAdapter(Acl.Adapter::class)
sealed class Acl(val type: String) {
    abstract val ownerId: String?
    abstract val value: PrivacyValue?
    /** The values the owner may switch to. */
    abstract val allowedValues: List<PrivacyValue>
    abstract val can: Can?

    open val courseId: String? get() = null
    open val schoolId: String? get() = null
    open val readingGroupIds: List<String>? get() = null

    data class User(
        override val ownerId: String? = null,
        override val value: PrivacyValue? = null,
        override val allowedValues: List<PrivacyValue> = emptyList(),
        override val can: Can? = null,
        override val readingGroupIds: List<String>? = null,
    ) : Acl("user")

    data class Course(
        override val ownerId: String? = null,
        override val value: PrivacyValue? = PrivacyValue.COURSE,
        override val allowedValues: List<PrivacyValue> = emptyList(),
        override val can: Can? = null,
        override val courseId: String = "",
    ) : Acl("course")

    data class School(
        override val ownerId: String? = null,
        override val value: PrivacyValue? = PrivacyValue.SCHOOL,
        override val allowedValues: List<PrivacyValue> = emptyList(),
        override val can: Can? = null,
        override val schoolId: String = "",
    ) : Acl("school")

    data class Unknown(
        override val ownerId: String? = null,
        override val value: PrivacyValue? = null,
        override val allowedValues: List<PrivacyValue> = emptyList(),
        override val can: Can? = null,
    ) : Acl("unknown")

    data class Can(val edit: Boolean = false, val delete: Boolean = false)

    /** What the privacy button shows. */
    sealed class Vignette {
        data class Value(val privacyValue: PrivacyValue) : Vignette()
        data class Course(val courseId: String) : Vignette()
        data class School(val schoolId: String) : Vignette()
        data class ReadingGroup(val readingGroupId: String) : Vignette()
        object Unknown : Vignette()
    }

    val vignette: Vignette
        get() {
            val value = value
            val readingGroupId = readingGroupIds?.firstOrNull()
            return when {
                this is Course -> Vignette.Course(courseId)
                this is School -> Vignette.School(schoolId)
                readingGroupId != null -> Vignette.ReadingGroup(readingGroupId)
                value != null -> Vignette.Value(value)
                else -> Vignette.Unknown
            }
        }

    /** This acl with [value], or null when the value isn't one of the allowed values. */
    fun withPrivacyValue(value: PrivacyValue): Acl? = if (value !in allowedValues) null else when (this) {
        is User -> copy(value = value)
        is Course -> copy(value = value)
        is School -> copy(value = value)
        is Unknown -> copy(value = value)
    }

    class Adapter : TypedJsonAdapter<Acl>(
        "type",
        mapOf("user" to User::class.java, "course" to Course::class.java, "school" to School::class.java),
        Unknown::class.java,
    )
}
