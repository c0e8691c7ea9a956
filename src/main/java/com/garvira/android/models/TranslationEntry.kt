package com.garvira.android.models

/** A translation, and whether the user bookmarked it. */
data class TranslationEntry(val result: String = "", val bookmarked: Boolean = false)
