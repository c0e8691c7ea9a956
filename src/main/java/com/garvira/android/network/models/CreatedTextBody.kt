package com.garvira.android.network.models

import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.RawUserContent

/** A new reply or comment, text or audio, and when it was made (seconds since the epoch; now unless given). */
data class CreatedTextBody(val content: RawUserContent, val created: Double = EpochTimestamp.now.seconds)
