package com.garvira.android.models

/** A null pageCount means the user has no daily objective. */
data class ReadingObjectives(val pageCount: Int? = null)
