package com.garvira.android.models

/** The entry of the bookstore: the id of the home store. */
data class BookstoreRoot(val homeStoreId: String = "")
