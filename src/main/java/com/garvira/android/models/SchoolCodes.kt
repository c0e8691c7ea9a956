package com.garvira.android.models

/** The codes with which teachers and students join a school or course. */
data class SchoolCodes(val teacher: String? = null, val student: String? = null)
