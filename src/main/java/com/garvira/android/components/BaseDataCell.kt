/*
 * Binds a CellData into a cell whose layout holds one TextView, and uses the given key as the
 * model's id.
 */
package com.garvira.android.components

import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import app.resources.ViewIds
import com.garvira.android.ui.base.ViewEpoxyModel

/**
 * A keyed cell whose layout holds one TextView (ViewIds.text), filled from its CellData.
 */
open class BaseDataCell(
    key: CharSequence,
    private val data: CellData,
    @LayoutRes layoutRes: Int
) : ViewEpoxyModel(layoutRes) {

    init {
        id(key)
    }

    override val tag: CellData get() = data

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(ViewIds.text).apply {
            // Literal text wins. Otherwise a non-zero textResId is formatted with textArgs, so
            // "%1$d left" with textArgs [3] gives "3 left". With neither, the text becomes empty.
            text = data.text ?: if (data.textResId != 0) view.context.getString(data.textResId, *data.textArgs.toTypedArray()) else ""
            // A zero colour or font id leaves the TextView's current colour or font in place.
            if (data.textColorResId != 0) {
                setTextColor(ContextCompat.getColorStateList(view.context, data.textColorResId))
            }
            if (data.fontId != 0) {
                typeface = ResourcesCompat.getFont(view.context, data.fontId)
            }
            data.maxLines?.let { maxLines = it }
            // Ellipsize and alignment are always assigned, so a null ellipsize or the inherit
            // default replaces what the view had.
            ellipsize = data.ellipsize
            textAlignment = data.textAlignment
        }
    }
}
