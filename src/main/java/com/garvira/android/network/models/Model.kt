package com.garvira.android.network.models

/** The kinds of object that carry reactions, as they appear in the reactions paths. */
enum class Model(val path: String) {
    QUOTES("quotes"),
    BOOKS("books"),
    ACTIVITIES("activities"),
    AUTHORS("authors"),
}
