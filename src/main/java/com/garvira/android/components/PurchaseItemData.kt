package com.garvira.android.components

import com.garvira.android.models.PurchaseItem
import ha.a0_2
import ta.a_2

data class PurchaseItemData(
    val purchaseItem: PurchaseItem,
) {
    /**
     * Declared in the body, so equals, hashCode and copy ignore it.
     */
    var action: a_2<a0_2>? = null

    override fun toString(): String = "Data(purchaseItem=$purchaseItem)"
}
