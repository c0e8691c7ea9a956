/*
 * Maps an account's scope to its privacy choices: each scope offers three PrivacyValues starting
 * with ME, and its default is the middle one of those three.
 */
package app.auth

import com.garvira.android.models.PrivacyValue

enum class PrivacyScope {
    PUBLIC, EDUCATION;

    val defaultValue: PrivacyValue
        get() = when (this) {
            EDUCATION -> PrivacyValue.CLASSMATES
            PUBLIC -> PrivacyValue.FRIENDS
        }

    /**
     * isEducation, isEducationScoped and isEducationOnly all give the same answer; isPublic is its
     * negation.
     */
    val isEducation: Boolean
        get() = this == EDUCATION

    val isEducationScoped: Boolean
        get() = this == EDUCATION

    val isEducationOnly: Boolean
        get() = this == EDUCATION

    /** Whether an account may go without an email (signing in by username): education accounts may. */
    fun allowsEmailRemoval(): Boolean = this == EDUCATION

    val isPublic: Boolean
        get() = this != EDUCATION

    val privacyValues: List<PrivacyValue>
        get() = when (this) {
            EDUCATION -> listOf(
                PrivacyValue.ME,
                PrivacyValue.CLASSMATES,
                PrivacyValue.SCHOOLMATES
            )
            PUBLIC -> listOf(PrivacyValue.ME, PrivacyValue.FRIENDS, PrivacyValue.EVERYBODY)
        }

    /**
     * Only EDUCATION has a tag; PUBLIC yields null.
     */
    val tag: String?
        get() = when (this) {
            EDUCATION -> "EDUCATION"
            PUBLIC -> null
        }
}
