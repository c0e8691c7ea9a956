package com.garvira.android.network.models

/** The users a purchase of a form is moved to. */
data class CommandeerBody(val userIds: List<String>)
