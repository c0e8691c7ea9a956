package com.garvira.android.models

/** A part of speech of an entry (name is its code, such as "noun"), with its definitions and synonyms. */
data class DictionaryPosTag(
    val name: String = "",
    val definitions: List<DictionaryDefinition>? = null,
    val synonyms: List<String>? = null,
)
