/*
 * Binds a single-button cell from its LabelData tag. bind sets the cell background and gives the
 * button top and bottom margins from the tag's dp values plus fixed 16 dp side margins, then sets
 * the label and wires the click callback. unbind clears the text and listener for reuse, and
 * subclasses only locate the button in their own layout.
 */
package com.garvira.android.components

import android.view.View
import android.widget.Button
import androidx.annotation.LayoutRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.garvira.android.extensions.dpToPx
import com.garvira.android.ui.base.ViewEpoxyModel
import kotlin.math.roundToInt

/**
 * A cell that holds a single Button.
 */
abstract class ButtonCell(
  private val labelData: LabelData,
  @LayoutRes
  layoutRes: Int
) : ViewEpoxyModel(layoutRes) {
  override val tag: LabelData get() = labelData

  protected abstract fun findButton(itemView: View): Button

  override fun bind(view: View) {
    super.bind(view)

    view.setBackgroundResource(tag.backgroundResId)

    val button = findButton(view)
    (button.layoutParams as ConstraintLayout.LayoutParams).let { lp ->
      lp.setMargins(
        0,
        view.context.dpToPx(tag.marginTopDp).roundToInt(),
        0,
        view.context.dpToPx(tag.marginBottomDp).roundToInt()
      )

      lp.marginStart = view.context.dpToPx(16f).roundToInt()
      lp.marginEnd = view.context.dpToPx(16f).roundToInt()

      button.layoutParams = lp
    }

    // Label text takes priority over the resource id, and an id of 0 with no text gives an empty
    // label.
    button.text =
      tag.labelText ?: if (tag.labelTextResId != 0) (view.context.getString(tag.labelTextResId)) else ""

    // No listener is attached when onClick is null; a click passes the cell view's context to
    // onClick.
    if (tag.onClick != null) {
      button.setOnClickListener { onButtonClick(view, it) }
    }
  }

  override fun unbind(view: View) {
    findButton(view).let { button ->
      button.text = ""
      button.setOnClickListener(null)
    }

    super.unbind(view)
  }

  private fun onButtonClick(itemView: View, view: View) {
    tag.onClick?.invoke(itemView.context)
  }
}
