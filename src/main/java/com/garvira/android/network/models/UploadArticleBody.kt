package com.garvira.android.network.models

/** The web page to save as a form. */
data class UploadArticleBody(val url: String)
