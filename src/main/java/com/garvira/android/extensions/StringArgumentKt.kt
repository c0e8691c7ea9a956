package com.garvira.android.extensions

import android.os.Bundle

private const val STRING_ARGUMENT = "string_argument"

/** Puts the one string a screen is created with, such as the form id of the book menu. */
fun Bundle.putStringArgument(value: String) = putString(STRING_ARGUMENT, value)

fun Bundle.getStringArgument(): String? = getString(STRING_ARGUMENT)
