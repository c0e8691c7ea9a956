package com.garvira.android.models

/** The country the API places the device in: its ISO code and name. */
data class Country(val code: String = "", val name: String? = null)
