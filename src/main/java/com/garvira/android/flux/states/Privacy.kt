package com.garvira.android.flux.states

import com.garvira.android.models.PrivacyValue

/**
 * The privacy values the current user can choose among these: those naming classmates, a school
 * or a course only for a user of a school (a teacher or a student).
 */
fun List<PrivacyValue>.forCurrentUser(state: AppState): List<PrivacyValue> {
    val inSchool = state.currentUser?.accountType != null
    return filter {
        inSchool || it !in listOf(PrivacyValue.CLASSMATES, PrivacyValue.SCHOOLMATES, PrivacyValue.COURSE, PrivacyValue.SCHOOL)
    }
}
