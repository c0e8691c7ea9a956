package com.garvira.android.models

import com.google.gson.annotations.SerializedName

enum class AccountType {
    @SerializedName("teacher") TEACHER,
    @SerializedName("student") STUDENT;

    companion object {
        /** Reads the API's value ("teacher", "student"), in any case; anything else gives null. */
        fun parse(value: String): AccountType? = values().firstOrNull { it.name.equals(value, ignoreCase = true) }
    }
}
