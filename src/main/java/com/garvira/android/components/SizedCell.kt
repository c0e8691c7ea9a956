/*
 * Fixed-width spacer cell. On each bind its width is converted from dp to pixels, and its
 * background comes from an optional drawable id.
 */
package com.garvira.android.components

import android.util.TypedValue
import android.view.View
import androidx.annotation.DrawableRes
import com.garvira.android.R
import com.garvira.android.ui.base.ViewEpoxyModel
import kotlin.math.roundToInt

/**
 * A cell that creates a sized space with an optional background.
 */
class SizedCell(
  key: CharSequence,
  private val widthDp: Float,
  @DrawableRes
  private val backgroundResId: Int = 0
) : ViewEpoxyModel(R.layout.cell_sized_space) {
  init {
    id(key)
  }

  override fun bind(view: View) {
    super.bind(view)

    view.layoutParams = view.layoutParams.apply {
      // applyDimension multiplies by the display density, so 24 dp at density 2.0 gives 48 px,
      // rounded to the nearest pixel.
      width = view.resources.displayMetrics.let { displayMetrics ->
        TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_DIP,
          widthDp,
          displayMetrics
        ).roundToInt()
      }
    }

    // The default id of 0 clears any background left on a recycled view.
    view.setBackgroundResource(backgroundResId)
  }
}
