package com.garvira.android.network.models

/** Creates a reading group or a course with this name. */
data class NameBody(val name: String)
