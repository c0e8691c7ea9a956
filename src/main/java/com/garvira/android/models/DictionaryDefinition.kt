package com.garvira.android.models

/** A definition; links are related words, subDefinitions its narrower senses. */
data class DictionaryDefinition(
    val text: String? = null,
    val links: List<String>? = null,
    val subDefinitions: List<DictionaryDefinition>? = null,
)
