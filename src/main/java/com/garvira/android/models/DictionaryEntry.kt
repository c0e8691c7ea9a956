package com.garvira.android.models

/** A dictionary's entry for a word: its etymologies, each with its parts of speech. */
data class DictionaryEntry(
    val word: String = "",
    val etymologies: List<DictionaryEtymology>? = null,
)

/** The number of definitions of all parts of speech of the entry; null when it has no etymologies. */
fun getDefinitionsCount(entry: DictionaryEntry): Int? =
    entry.etymologies?.sumOf { etymology -> etymology.posTags.orEmpty().sumOf { it.definitions?.size ?: 0 } }

/** The number of synonyms of all parts of speech of the entry; null when it has no etymologies. */
fun getSynonymsCount(entry: DictionaryEntry): Int? =
    entry.etymologies?.sumOf { etymology -> etymology.posTags.orEmpty().sumOf { it.synonyms?.size ?: 0 } }
