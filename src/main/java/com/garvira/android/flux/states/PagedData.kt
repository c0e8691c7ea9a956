package com.garvira.android.flux.states

import com.garvira.android.extensions.overwriteAt
import com.garvira.android.models.RelativeCount

/** One list loaded page by page: the items held so far (placeholders where a page is missing) and the server's total. */
data class PagedData<T>(
    val items: List<T>? = null,
    val totalCount: RelativeCount? = null
)

/** Puts a page of [items] fetched at [offset] into [data], padding a gap with [placeholder]. */
fun <T : Any> merge(data: PagedData<T>?, items: List<T>, offset: Int, placeholder: T, totalCount: RelativeCount?): PagedData<T> =
    PagedData(data?.items.overwriteAt(items, offset, placeholder), totalCount)

/** Drops [item] from the list, and one from its total. */
operator fun <T> PagedData<T>.minus(item: T): PagedData<T> =
    if (items?.contains(item) != true) this
    else PagedData(items - item, totalCount?.let { it.copy(value = it.value - 1) })
