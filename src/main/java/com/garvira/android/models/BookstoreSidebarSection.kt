/*
 * Each side-menu section's Adapter picks Simple or Authors from the JSON "type" and falls back to
 * Unknown. All three kinds expose title and collapseIndex, so any section can be folded the same
 * way.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/**
 * A section of a store's side menu: links ("simple") or authors ("authors"), folded after
 * collapseIndex entries when set.
 */
@JsonAdapter(BookstoreSidebarSection.Adapter::class)
sealed class BookstoreSidebarSection(val type: String) {
    abstract val title: String
    abstract val collapseIndex: Int?

    data class Simple(
        override val title: String = "",
        override val collapseIndex: Int? = null,
        val items: List<Item> = emptyList(),
    ) : BookstoreSidebarSection("simple") {
        // target defaults to BookstoreTarget.Unknown rather than null, so every link has a target.
        data class Item(val title: String = "", val target: BookstoreTarget = BookstoreTarget.Unknown)
    }

    data class Authors(
        override val title: String = "",
        override val collapseIndex: Int? = null,
        val authorIds: List<String> = emptyList(),
    ) : BookstoreSidebarSection("authors")

    /**
     * Unknown has an empty title, no collapse index and no entries.
     */
    object Unknown : BookstoreSidebarSection("unknown") {
        override val title get() = ""
        override val collapseIndex: Int? get() = null
    }

    class Adapter : TypedJsonAdapter<BookstoreSidebarSection>(
        "type",
        mapOf("simple" to Simple::class.java, "authors" to Authors::class.java),
        Unknown::class.java,
    )
}
