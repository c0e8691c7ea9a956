package com.garvira.android.extensions

import android.os.Bundle
import com.garvira.android.features.dictionary.DictionaryNavigationStack
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.PostingContext
import com.google.gson.Gson

// The dictionary panels' arguments. Keys and posting contexts travel as Gson JSON (PostingContext
// has its own type adapter); a null value stores nothing, so it reads back as null.

fun Bundle.putDictionaryKey(value: DictionaryKey.Dictionary?) {
    value?.let { putString("dictionary_key", Gson().toJson(it, DictionaryKey.Dictionary::class.java)) }
}

fun Bundle.readDictionaryKey(): DictionaryKey.Dictionary? =
    getString("dictionary_key")?.let { Gson().fromJson(it, DictionaryKey.Dictionary::class.java) }

fun Bundle.putTranslationKey(value: DictionaryKey.Translation?) {
    value?.let { putString("translation_key", Gson().toJson(it, DictionaryKey.Translation::class.java)) }
}

fun Bundle.readTranslationKey(): DictionaryKey.Translation? =
    getString("translation_key")?.let { Gson().fromJson(it, DictionaryKey.Translation::class.java) }

fun Bundle.putPostingContext(value: PostingContext?) {
    value?.let { putString("posting_context", Gson().toJson(it, PostingContext::class.java)) }
}

fun Bundle.readPostingContext(): PostingContext? =
    getString("posting_context")?.let { Gson().fromJson(it, PostingContext::class.java) }

fun Bundle.putCourseId(value: String?) {
    value?.let { putString("course_id", it) }
}

fun Bundle.readCourseId(): String? = getString("course_id")

/** Stored as Gson JSON under [key], as DictionaryFragment reads it back. */
fun Bundle.putNavigationStack(key: String, value: DictionaryNavigationStack) {
    putString(key, Gson().toJson(value, DictionaryNavigationStack::class.java))
}
