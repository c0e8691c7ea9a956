package com.garvira.android.extensions

import android.content.SharedPreferences
import androidx.annotation.Keep
import com.google.gson.Gson
import com.garvira.android.features.reactions.EmojiLibrary

/**
 * Kept so minification neither removes nor renames it; visible only inside this file.
 */
@Keep
private data class EmojiListProxy(val values: List<EmojiLibrary.ComplexEmoji>)

/** Stores the list as the JSON of its proxy, like putStringList. */
fun SharedPreferences.Editor.putEmojiList(key: String, values: List<EmojiLibrary.ComplexEmoji>): SharedPreferences.Editor =
    putString(key, Gson().toJson(EmojiListProxy(values)))

/** The list stored by [putEmojiList], or [defaultValue] when the key is absent. */
fun SharedPreferences.getEmojiList(
    key: String,
    defaultValue: List<EmojiLibrary.ComplexEmoji>
): List<EmojiLibrary.ComplexEmoji> =
    getString(key, null)?.let { Gson().fromJson(it, EmojiListProxy::class.java)?.values } ?: defaultValue
