package com.garvira.android.models

/** A read aloud of a quote, listed by id. */
data class ReadAloudRef(val readAloudId: String = "")
