package com.garvira.android.extensions

import android.os.Bundle
import com.google.gson.Gson
import java.io.Serializable

/** The value under [key], or null when absent; a value of another type throws ClassCastException. */
inline fun <reified T : Serializable> Bundle.getSerializableValue(key: String): T? = getSerializable(key) as T?

fun Bundle.putValue(key: String, value: Serializable?) = putSerializable(key, value)

/** Stores [value] as Gson JSON of its declared type; readers parse the string back with Gson. */
inline fun <reified T : Any> Bundle.putJson(key: String, value: T?) = putString(key, Gson().toJson(value, T::class.java))
