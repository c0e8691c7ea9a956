/*
 * Store price with its selection flag; onClick is a body property, so equals and hashCode ignore
 * it.
 */
package com.garvira.android.components

import android.content.Context
import com.garvira.android.models.Price

data class PriceOption(val price: Price.Store, val isSelected: Boolean) {
  var onClick: ((context: Context) -> Unit)? = null

  override fun toString() = "Data(price=$price, isSelected=$isSelected)"
}
