/*
 * One tab's label, its optional icon and tint resources, and the value reported when the tab is
 * selected.
 */
package com.garvira.android.components

data class TabItem<T>(
  val label: String,
  @androidx.annotation.ColorRes val iconTintResId: Int? = null,
  @androidx.annotation.DrawableRes val iconResId: Int? = null,
  val target: T
) {
  override fun toString(): String =
    "Tab(label=$label, iconTintResId=$iconTintResId, iconResId=$iconResId, target=$target)"
}
