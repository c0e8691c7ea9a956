package com.garvira.android.extensions

import android.content.SharedPreferences
import androidx.annotation.Keep
import com.google.gson.Gson

/**
 * Kept so minification neither removes nor renames it; visible only inside this file.
 */
@Keep
private data class StringListProxy(val values: List<String>)

/** Stores the list as the JSON of its proxy, e.g. {"values":["a","b"]}. */
fun SharedPreferences.Editor.putStringList(key: String, values: List<String>): SharedPreferences.Editor =
    putString(key, Gson().toJson(StringListProxy(values)))

/** The list stored by [putStringList], or [defaultValue] when the key is absent. */
fun SharedPreferences.getStringList(key: String, defaultValue: List<String>): List<String> =
    getString(key, null)?.let { Gson().fromJson(it, StringListProxy::class.java)?.values } ?: defaultValue
