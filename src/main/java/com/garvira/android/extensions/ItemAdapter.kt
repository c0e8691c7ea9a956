/*
 * Binds titled items, each with an optional icon, into list rows. The base adapter inflates or
 * reuses a row. getView then replaces the row's text with the title and, when an icon is named,
 * sets a tinted copy at the text's start.
 */
package com.garvira.android.extensions

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import app.resources.ColorIds
import app.resources.ResourceIds
import app.resources.ViewIds

class ItemAdapter(context: Context, private val items: List<Item>) : ArrayAdapter<ItemAdapter.Item>(
    context, ResourceIds.listItem, items
) {

    data class Item(val title: String, @DrawableRes val iconResId: Int?) {
        /**
         * Stored with the item for callers; getView never reads it.
         */
        var action: (() -> Unit)? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The base adapter inflates the row or reuses convertView; the text it fills in is
        // overwritten below.
        val view = super.getView(position, convertView, parent)
        val text = view.findViewById<View>(ViewIds.itemTitle) as TextView

        text.text = items[position].title

        items[position].iconResId?.let { resId ->
            AppCompatResources.getDrawable(view.context, resId)?.let { drawable ->
                val color = ContextCompat.getColor(view.context, ColorIds.iconTint)
                val tintedDrawable = drawable.tintDrawable(color)
                text.setStartDrawable(tintedDrawable)
            }
        }

        return view
    }

}
