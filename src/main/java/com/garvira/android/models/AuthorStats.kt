package com.garvira.android.models

/** The pages a user read of one author, whose id this is. */
data class AuthorStats(val id: String = "", val pagesRead: Int = 0)
