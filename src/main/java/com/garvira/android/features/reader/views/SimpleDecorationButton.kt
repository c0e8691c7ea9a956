/*
 * Shows one Decoration.BorderDecoration as a clickable image button inflated from its own layout.
 * setDecoration stores the value and redraws the button with a marker drawable built from the
 * decoration's filled flag and border color. A click calls performAction. The decoration must be
 * set before anything reads it.
 */
package com.garvira.android.features.reader.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView

import app.resources.ResourceIds
import app.resources.ViewIds

import com.garvira.android.ui.createMarkerDrawable

class SimpleDecorationButton(context: Context, attrs: AttributeSet? = null) :
    DecorationView(context, attrs) {
    /**
     * Throws IllegalStateException until setDecoration has run.
     */
    override val decoration: Decoration.BorderDecoration
        get() =
            decorationValue ?: throw IllegalStateException()

    private var decorationValue: Decoration.BorderDecoration? = null

    fun setDecoration(value: Decoration.BorderDecoration) {
        decorationValue = value

        updateImage()
    }

    /**
     * Reads decoration, so it works only after decorationValue has been assigned.
     */
    private fun updateImage() {
        (findCachedView<ImageButton>(ViewIds.decorationButton)!! as ImageView).setImageDrawable(
            context.createMarkerDrawable(
                decoration.isFilled(),
                decoration.borderColor()
            )
        )
    }

    private var viewCache = mutableMapOf<Int, View>()

    init {
        inflate(context, ResourceIds.simpleDecorationButton, this)

        findCachedView<ImageButton>(ViewIds.decorationButton)!!.setOnClickListener { performAction() }
    }

    /**
     * Caches each view it finds by id. An id that is not found is not cached, so it is searched
     * again on every call.
     */
    fun <T : View> findCachedView(id: Int): T? {
        var view = viewCache[id]

        if (view == null) {
            view = this.findViewById<T>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }

        return view as T?
    }
}
