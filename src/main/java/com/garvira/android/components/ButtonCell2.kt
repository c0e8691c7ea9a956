/*
 * Button cell identified by the given key, which finds its button through the ViewIds.button view
 * of the inflated layout.
 */
package com.garvira.android.components

import android.view.View
import android.widget.Button
import app.resources.ResourceIds
import app.resources.ViewIds

class ButtonCell2(key: CharSequence, data: LabelData) :
  ButtonCell(data, ResourceIds.buttonCell) {
  init {
    id(key)
  }

  override fun findButton(view: View): Button =
    view.findViewById(ViewIds.button)
}
