package com.garvira.android.models

/** A highlight in a reading activity; color is the colour's name in the API. */
data class ReadingHighlight(val color: String? = null)
