/*
 * A list item model that wraps subclass content with a selection indicator. onViewInflated adds
 * the view from createContentView to the container frame, and bind sets the indicator and click
 * handling from the constructor flags. render then passes props to bindItem together with that
 * first child.
 */
package com.garvira.android.ui.base

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.get
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.setSelectableBackground

abstract class SelectableListItem<Props : Any>(
  owner: LifecycleOwner,
  private val isSelected: Boolean,
  private val isEnabled: Boolean
) : StoreEpoxyModel<Props>(
  owner,
  R.layout.item_selectable_list
) {
  override fun bind(view: View) {
    super.bind(view)
    view.findViewById<ImageView>(R.id.ivSelection).run {
      isActivated = this@SelectableListItem.isSelected
      isEnabled = this@SelectableListItem.isEnabled
    }
    if (isEnabled) {
      view.setOnClickListener { onItemClick(view.context) }
      view.setSelectableBackground()
    } else {
      view.setOnClickListener(null)
      // Both the listener and the background are cleared, so a reused view from an enabled item
      // keeps neither.
      view.setBackgroundResource(0)
    }
  }

  protected abstract fun createContentView(context: Context): View

  protected abstract fun bindItem(
    props: Props,
    oldProps: Props?,
    view: View
  )

  final override fun render(props: Props, oldProps: Props?, view: View) {
    view.findViewById<FrameLayout>(R.id.containerView).run {
      // Relies on onViewInflated having already added the content view as the frame's first child.
      bindItem(props, oldProps, this[0])
    }
  }

  protected abstract fun onItemClick(context: Context)

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    view.findViewById<FrameLayout>(R.id.containerView).run {
      addView(createContentView(view.context))
    }
  }
}
