package com.garvira.android.extensions

import android.os.Bundle
import com.garvira.android.models.ReadingContext
import com.google.gson.Gson

/** Stores [value] as its JSON (ReadingContext's own adapter) under [key]; null stores nothing. */
fun Bundle.putReadingContext(key: String, value: ReadingContext?) {
    value?.let { putString(key, Gson().toJson(it, ReadingContext::class.java)) }
}

fun Bundle.writeUserId(value: String?) { value?.let { putString("user_id", it) } }

fun Bundle.readUserId(): String? = getString("user_id")
