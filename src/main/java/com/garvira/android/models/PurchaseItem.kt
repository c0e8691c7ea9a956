package com.garvira.android.models

/** One purchase in the user's history: the form, when, what was paid and its status ("paid", "refunded", ...). */
data class PurchaseItem(
    val purchaseId: String = "",
    val formId: String = "",
    val created: EpochTimestamp = EpochTimestamp(0.0),
    val paid: Price.Paid? = null,
    val status: String? = null,
)
