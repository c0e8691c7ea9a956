package com.garvira.android.components

/** How a purchase row shows: its summary alone, or expanded with the book and the total. */
enum class PurchaseViewMode {
    SUMMARY,
    DETAILS,
}
