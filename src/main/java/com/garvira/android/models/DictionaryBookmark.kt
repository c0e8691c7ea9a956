package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/** A bookmarked dictionary or translation query, with the users (of a course) who bookmarked it. */
data class DictionaryBookmark(
    val query: Query = Query.Unknown,
    val userIds: List<String>? = null,
    val usersCount: Int? = null,
) {
    /** In JSON, "kind" is "dictionary" or "translation" and key holds the DictionaryKey. */
    @JsonAdapter(Query.Adapter::class)
    sealed class Query(val kind: String) {
        abstract val key: DictionaryKey?

        /** The text looked up. */
        abstract val text: String

        data class Dictionary(override val key: DictionaryKey.Dictionary) : Query("dictionary") {
            override val text get() = key.word
        }

        data class Translation(override val key: DictionaryKey.Translation) : Query("translation") {
            override val text get() = key.text
        }

        object Unknown : Query("unknown") {
            override val key: DictionaryKey? get() = null
            override val text get() = ""
        }

        class Adapter : TypedJsonAdapter<Query>(
            "kind",
            mapOf("dictionary" to Dictionary::class.java, "translation" to Translation::class.java),
            Unknown::class.java,
        )
    }
}
