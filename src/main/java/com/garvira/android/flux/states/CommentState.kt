package com.garvira.android.flux.states

import com.garvira.android.models.Comment

/** Comments by id. */
data class CommentState(
    val objects: Map<String, Comment> = emptyMap(),
)
