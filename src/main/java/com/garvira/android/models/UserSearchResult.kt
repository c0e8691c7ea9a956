package com.garvira.android.models

data class UserSearchResult(
    val id: String = "",
    val username: String = "",
    val name: UserName = UserName(),
    val image: String? = null,
)
