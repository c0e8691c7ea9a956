package com.garvira.android.network.models

/** What creating a read aloud answers: the new read aloud's id. */
data class ReadAloudPostResponse(val readAloudId: String)
