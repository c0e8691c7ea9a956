package com.garvira.android.models

/** The body of a report on user content: why it is reported. */
data class Report(val text: String = "")
