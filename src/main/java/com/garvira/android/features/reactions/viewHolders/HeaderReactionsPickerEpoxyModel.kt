/*
 * Renders a full-width section header in the reactions picker, titled from a string resource or a
 * literal string, and reports its category index through a callback each time it is bound.
 */
package com.garvira.android.features.reactions.viewHolders

import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.ui.base.ViewEpoxyModel

class HeaderReactionsPickerEpoxyModel(private val data: HeaderReactionsPickerEpoxyModel.Data) :
    ViewEpoxyModel(
        ResourceIds.headerReactionsPicker
    ) {
    init {
        id("HeaderReactionsPickerEpoxyModel", data.title, data.titleResId?.toString())
        // Returning the total span count makes the header fill a whole grid row at any position.
        spanSizeOverride { totalSpanCount, position, itemCount -> totalSpanCount }
    }

    override fun bind(view: View) {
        super.bind(view)
        // Runs on every bind when a callback is set, so a header scrolled into view reports its
        // category.
        data.categoryChange?.invoke(data.categoryIndex)
        // A resource title wins over a literal title; with neither, the label is set empty so a
        // reused view keeps no stale text.
        view.findViewById<TextView>(ViewIds.title).text = when {
            data.titleResId != null -> view.context.getString(data.titleResId)
            data.title != null -> data.title
            else -> ""
        }
    }

    data class Data(
        val title: String? = null,
        @StringRes val titleResId: Int? = null,
        val categoryIndex: Int,
        val categoryChange: ((Int) -> Unit)?
    )
}
