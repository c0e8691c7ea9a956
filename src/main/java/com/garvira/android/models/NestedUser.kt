package com.garvira.android.models

/** A user as user lists (friends, followers, classmates, readers) return it. */
data class NestedUser(val user: User = User())
