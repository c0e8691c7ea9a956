package com.garvira.android.network.models

import com.garvira.android.models.RawUserContent

/** The new content of a reply to a read aloud. */
data class ReadAloudReplyUpdateBody(val content: RawUserContent)
