package com.garvira.android.features.books.fragments

/** How the downloaded books are shown: a plain list, or an edit mode where books are selected to be deleted. */
enum class DisplayMode {
    LIST,
    EDIT,
}
