package com.garvira.android.flux.states

import java.io.Serializable

/** A bookstore page, by its id or by its slug. */
sealed class StoreRef : Serializable {
    data class Id(val storeId: String) : StoreRef()
    data class Slug(val storeSlug: String) : StoreRef()
}
