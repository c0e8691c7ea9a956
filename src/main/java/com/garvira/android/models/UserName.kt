package com.garvira.android.models

data class UserName(val first: String = "", val last: String? = null) {
    /** The full name as displayed: "first last", or the first name alone. */
    override fun toString() = listOfNotNull(first, last).joinToString(" ")
}
