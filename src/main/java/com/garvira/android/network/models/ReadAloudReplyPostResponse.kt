package com.garvira.android.network.models

/** What replying to a read aloud answers: the new reply's id. */
data class ReadAloudReplyPostResponse(val readAloudReplyId: String)
