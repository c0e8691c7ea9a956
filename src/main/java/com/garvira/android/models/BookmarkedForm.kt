package com.garvira.android.models

/** A form in which the user has bookmarks. */
data class BookmarkedForm(val formId: String = "")
