package com.garvira.android.extensions

import android.os.Bundle
import com.garvira.android.flux.states.StoreRef

// The arguments of the store screens: a store id (StoreFragment), a store ref or a url
// (the bookstore-target destination, ExploreFragment).

private const val ARG_STORE_ID = "store_id"
private const val ARG_STORE_REF = "store_ref"
private const val ARG_URL = "url"

fun Bundle.putStoreId(storeId: String) = putString(ARG_STORE_ID, storeId)

fun Bundle.getStoreId(): String? = getString(ARG_STORE_ID)

/** A null ref stands for the home store. */
fun Bundle.putStoreRef(storeRef: StoreRef?) = putSerializable(ARG_STORE_REF, storeRef)

fun Bundle.getStoreRef(): StoreRef? = getSerializable(ARG_STORE_REF) as? StoreRef

fun Bundle.putUrl(url: String) = putString(ARG_URL, url)

fun Bundle.getUrl(): String? = getString(ARG_URL)
