package com.garvira.android.network.models

import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.RawUserContent

/** A new reply to a read aloud, text or audio, and when it was made (seconds since the epoch; now unless given). */
data class ReadAloudReplyPostBody(val content: RawUserContent, val created: Double = EpochTimestamp.now.seconds)
