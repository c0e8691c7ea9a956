package com.garvira.android.network.models

import com.garvira.android.models.RawUserContent

/** The new content of an activity, annotation, reply or comment. */
data class TextBody(val content: RawUserContent)
