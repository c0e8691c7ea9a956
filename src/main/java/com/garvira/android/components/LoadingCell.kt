/*
 * Loading cell that takes the full row, because its span-size override returns the total span
 * count. It can also force its height: heightDp takes priority over heightResId, and a heightResId
 * of 0 leaves the layout's height unchanged.
 */
package com.garvira.android.components

import android.view.View
import app.resources.ResourceIds
import com.garvira.android.extensions.dpToPx
import com.garvira.android.ui.base.ViewEpoxyModel
import kotlin.math.roundToInt

class LoadingCell(
  key: String = "__LoadingCell__",
  private val heightDp: Float? = null,
  private val heightResId: Int = 0
) : ViewEpoxyModel(ResourceIds.loadingCell) {
  init {
    id(key)
    spanSizeOverride { first, _, _ -> first }
  }

  override fun bind(view: View) {
    super.bind(view)

    when {
      heightDp != null ->
        view.layoutParams = view.layoutParams.apply {
          height = view.context.dpToPx(heightDp).roundToInt()
        }

      heightResId != 0 ->
        view.layoutParams = view.layoutParams.apply {
          height = view.resources.getDimensionPixelSize(heightResId)
        }
    }
  }
}
