package com.garvira.android.models

/** The orders read alouds of a form are listed in; serializedName is the API's sort value. */
enum class ReadAloudSortKey(val serializedName: String) {
    FORM("sentence"),
    LATEST("-created"),
}
