/*
 * Binds a ButtonCell to the button-item layout, uses the caller's key as the model id, and finds
 * the button by its view id.
 */
package com.garvira.android.components

import android.view.View
import android.widget.Button
import app.resources.ResourceIds
import app.resources.ViewIds

class ButtonItemModel(key: CharSequence, data: LabelData) : ButtonCell(data, ResourceIds.buttonItem) {

    init {
        id(key)
    }

    override fun findButton(view: View): Button {
        return view.findViewById(ViewIds.button)
    }
}
