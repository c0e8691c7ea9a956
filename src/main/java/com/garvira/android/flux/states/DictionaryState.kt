package com.garvira.android.flux.states

import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.TranslationEntry

/**
 * Dictionary entries and translations by what was looked up, and the words bookmarked by the
 * user and, by course id, in each course.
 */
data class DictionaryState(
    val entries: Map<DictionaryKey.Dictionary, DictionaryEntry> = emptyMap(),
    val translations: Map<DictionaryKey.Translation, TranslationEntry> = emptyMap(),
    val userBookmarks: PagedData<DictionaryBookmark>? = null,
    val courseBookmarks: Map<String, PagedData<DictionaryBookmark>> = emptyMap(),
)
