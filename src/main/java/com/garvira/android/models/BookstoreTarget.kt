package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/**
 * Where a bookstore element leads: an author, a form, a web page, or another store (by id or
 * slug). In JSON the kind is under "type": "author", "form", "href", "store", "store-slug".
 */
@JsonAdapter(BookstoreTarget.Adapter::class)
sealed class BookstoreTarget(val type: String) {
    data class Author(val authorId: String) : BookstoreTarget("author")
    data class Form(val formId: String) : BookstoreTarget("form")
    data class Href(val href: String) : BookstoreTarget("href")
    data class Store(val storeId: String) : BookstoreTarget("store")
    data class StoreSlug(val storeSlug: String) : BookstoreTarget("store-slug")
    object Unknown : BookstoreTarget("unknown")

    class Adapter : TypedJsonAdapter<BookstoreTarget>(
        "type",
        mapOf(
            "author" to Author::class.java, "form" to Form::class.java, "href" to Href::class.java,
            "store" to Store::class.java, "store-slug" to StoreSlug::class.java,
        ),
        Unknown::class.java,
    )
}
