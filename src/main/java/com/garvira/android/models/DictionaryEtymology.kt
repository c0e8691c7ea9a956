/*
 * One etymology of a dictionary entry, holding its parts of speech.
 */
package com.garvira.android.models

data class DictionaryEtymology(val posTags: List<DictionaryPosTag>? = null)
