package com.garvira.android.network.models

/** Creates or renames a shelf. */
data class TitleBody(val title: String)
