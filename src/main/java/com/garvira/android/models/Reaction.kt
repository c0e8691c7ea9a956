package com.garvira.android.models

/** One emoji reaction to an object, with the ids of the users who gave it. */
data class Reaction(
    val character: String = "",
    val users: List<String> = emptyList(),
) {
    fun isMine(currentUserId: String?) = currentUserId != null && currentUserId in users
}
