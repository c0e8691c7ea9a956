package com.garvira.android.models

/** What the dictionary looks up: a word in a language, or a text to translate between two languages. */
sealed class DictionaryKey : java.io.Serializable {
    data class Dictionary(val word: String, val languageTag: String) : DictionaryKey()

    data class Translation(val text: String, val inputLanguageTag: String, val outputLanguageTag: String) : DictionaryKey()
}
