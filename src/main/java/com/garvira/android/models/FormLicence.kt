package com.garvira.android.models

/** The current user's licence to a form; owned is false for a licence lent by a school or course. */
data class FormLicence(
    val active: Boolean = false,
    val owned: Boolean = false,
) {
    fun isOwned() = active && owned
}
