package com.garvira.android.models

/** A course of another service (Google Classroom, Microsoft Teams) that can be imported; externalId is its id there. */
data class GrantableCourse(val externalId: String = "", val name: String = "")
