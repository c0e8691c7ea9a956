package com.garvira.android.components

import android.view.View
import android.widget.Button
import app.resources.ResourceIds
import app.resources.ViewIds

/**
 * The key becomes the Epoxy id once, at construction; data goes to ButtonCell.
 */
class SecondaryButtonCell(key: CharSequence, data: LabelData) : ButtonCell(data, ResourceIds.secondaryButtonCell) {
  init {
    id(key)
  }

  override fun findButton(view: View): Button {
    return view.findViewById(ViewIds.button)
  }
}
