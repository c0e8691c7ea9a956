/*
 * Binds one checkbox row from an ItemData: text, an optional round avatar loaded from a URL at the
 * start, an optional tinted end icon, a start inset, the checked and enabled state, and a change
 * callback. Each bind first resets the view, cancelling the previous image request held in binding
 * and clearing icons and listener, because recycled views keep whatever the last model set. unbind
 * runs the same reset before the base unbind, so no avatar request outlives the row.
 */
package com.garvira.android.components

import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import images.ImageUrls
import com.garvira.android.extensions.CircleCropTransformation
import com.garvira.android.extensions.setEndDrawable
import com.garvira.android.extensions.setStartDrawable
import com.garvira.android.extensions.tintDrawableRes
import com.garvira.android.ui.base.ViewEpoxyModel
import resources.R
import app.auth.AppDependencies.requireUserSession

class CheckBoxCell(
  private val data: ItemData
) : ViewEpoxyModel(R.layout.cell_checkbox) {

  init {
    // The model id is the data's string form, so two rows whose data prints the same share an id.
    id(tag.toString())
  }

  override val tag: ItemData
    get() = data

  /**
   * Target of the avatar load in progress, kept so the next reset can cancel it; null when no
   * avatar was requested.
   */
  private var binding: CheckBoxTarget? = null

  private fun resetCheckBox(view: View) {
    binding?.let {
      requireUserSession().cancelRequest(it)
    }
    binding = null
    view.findViewById<CheckBox>(R.id.checkBox).setStartDrawable(null)
    view.findViewById<CheckBox>(R.id.checkBox).setEndDrawable(null)
    view.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener(null)
  }

  override fun bind(view: View) {
    super.bind(view)

    resetCheckBox(view)

    // Text
    view.findViewById<CheckBox>(R.id.checkBox).text = tag.text ?: if (tag.textResId != 0) view.resources.getString(tag.textResId) else null

    // Start Icon
    tag.avatarUrl?.let { url ->
      val size = view.resources.getDimensionPixelSize(tag.avatarSizeResId)
      // Example: with a 40px avatar dimension the URL is requested resized to 40, shown through a
      // circle crop, with a 40 by 40 oval in the bg colour until it arrives.
      val target = CheckBoxTarget(view.findViewById(R.id.checkBox))
      requireUserSession().load(ImageUrls.resize(url, size))
        .transform(CircleCropTransformation())
        .placeholder(
          ShapeDrawable(OvalShape()).apply {
            paint.color = ContextCompat.getColor(view.context, R.color.bg)
            intrinsicWidth = size
            intrinsicHeight = size
          }
        )
        .into(target)
      binding = target
    }

    // End Icon
    if(tag.drawableEndResId != 0) {
      view.findViewById<CheckBox>(R.id.checkBox).setEndDrawable(
        AppCompatResources.getDrawable(view.context, tag.drawableEndResId).let { drawable ->
          if(tag.drawableEndTintResId != 0) {
            drawable?.let { it.tintDrawableRes(view.context, tag.drawableEndTintResId) }
          } else drawable
        }
      )
    }

    // Inset
    view.findViewById<FrameLayout>(R.id.contentFrame).setPaddingRelative(
      if (tag.insetStartResId != 0) view.resources.getDimensionPixelSize(tag.insetStartResId) else 0, 0, 0, 0
    )

    // State
    view.findViewById<CheckBox>(R.id.checkBox).isChecked = tag.isChecked
    view.findViewById<CheckBox>(R.id.checkBox).isEnabled = tag.isEnabled

    // Events
    if(tag.onCheckedChange != null) {
      // Attached only after isChecked is set, and after the reset removed the old listener, so
      // restoring the checked state during bind never reports a change to the callback.
      view.findViewById<CheckBox>(R.id.checkBox).setOnCheckedChangeListener { _, isChecked ->
        tag.onCheckedChange?.invoke(isChecked)
      }
    }
  }

  override fun unbind(view: View) {
    resetCheckBox(view)
    super.unbind(view)
  }
}
