package com.garvira.android.network.models

/** The users to add to a reading group. */
data class UserIdsBody(val userIds: List<String>)
