package com.garvira.android.models

data class UserSearchResult(
    val id: String = "",
    val username: String = "",
    val name: UserName = UserName(),
    val image: String? = null,
    /** For the admin search: the user's email and the product the account belongs to. */
    val email: String? = null,
    val product: String? = null,
)
