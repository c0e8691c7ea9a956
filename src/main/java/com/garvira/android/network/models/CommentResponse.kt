package com.garvira.android.network.models

/** What posting a comment answers: the new comment's id. */
data class CommentResponse(val id: String)
