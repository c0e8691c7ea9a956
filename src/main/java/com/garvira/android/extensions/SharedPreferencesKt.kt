package com.garvira.android.extensions

import android.content.SharedPreferences
import com.google.gson.Gson

/** Stores [value] as Gson JSON of its declared type; null is stored as "null" and reads as null. */
inline fun <reified T : Any> SharedPreferences.Editor.putObject(key: String, value: T?): SharedPreferences.Editor =
    putString(key, Gson().toJson(value, T::class.java))

/** The object stored by [putObject], or null when the key is absent. */
inline fun <reified T : Any> SharedPreferences.getObject(key: String): T? =
    getString(key, null)?.let { Gson().fromJson(it, T::class.java) }

/** Stores the constant's name, which is read back with getString and valueOf. */
fun <E : Enum<E>> SharedPreferences.Editor.putEnum(key: String, enumValue: E): SharedPreferences.Editor =
    putString(key, enumValue.name)
