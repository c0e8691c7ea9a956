package com.garvira.android.models

/** A bookmark on a quote. Until the server has the quote, quoteId is the local id of the request. */
data class Bookmark(
    val quoteId: String = "",
    val created: EpochTimestamp = EpochTimestamp(0.0),
)
