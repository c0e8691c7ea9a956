package com.garvira.android.extensions

import android.os.Bundle
import com.google.gson.Gson
import java.io.Serializable

/** The value under [key], or null when absent; a value of another type throws ClassCastException. */
inline fun <reified T : Serializable> Bundle.getSerializableValue(key: String): T? = getSerializable(key) as T?

fun Bundle.putValue(key: String, value: Serializable?) = putSerializable(key, value)

/** Stores [value] as Gson JSON of its declared type; readers parse the string back with Gson. */
inline fun <reified T : Any> Bundle.putJson(key: String, value: T?) = putString(key, Gson().toJson(value, T::class.java))

fun Bundle.writeFormId(value: String?) { value?.let { putString("form_id", it) } }

fun Bundle.readFormId(): String? = getString("form_id")

/** Stored as Gson JSON; ReaderPosition's adapter reads it back. A null value stores nothing. */
fun Bundle.writeReaderPosition(value: com.garvira.android.models.ReaderPosition?) {
    value?.let { putString("reader_position", Gson().toJson(it, com.garvira.android.models.ReaderPosition::class.java)) }
}

fun Bundle.readReaderPosition(): com.garvira.android.models.ReaderPosition? =
    getString("reader_position")?.let { Gson().fromJson(it, com.garvira.android.models.ReaderPosition::class.java) }
