package com.garvira.android.extensions

import android.os.Bundle
import com.garvira.android.features.dictionary.DictionaryNavigationStack
import com.google.gson.Gson

/** Stored as Gson JSON under [key], as DictionaryFragment reads it back. */
fun Bundle.putNavigationStack(key: String, value: DictionaryNavigationStack) {
    putString(key, Gson().toJson(value, DictionaryNavigationStack::class.java))
}
