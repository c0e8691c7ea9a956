package com.garvira.android.models

/** Who highlighted a quote, and in which colour. */
data class UserHighlight(val userId: String = "", val color: Highlight.Color? = null)
