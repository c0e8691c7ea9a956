/*
 * Wraps a purchase item with a mutable action that is left out of equality.
 */
package com.garvira.android.components

import com.garvira.android.models.PurchaseItem

data class PurchaseItemData(
    val purchaseItem: PurchaseItem,
) {
    var action: (() -> Unit)? = null

    override fun toString(): String = "Data(purchaseItem=$purchaseItem)"
}
