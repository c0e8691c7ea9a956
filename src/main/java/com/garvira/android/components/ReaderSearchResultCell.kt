package com.garvira.android.components

import android.view.View
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.ThemableTextView
import com.garvira.android.ui.base.ViewEpoxyModel

/**
 * A model that displays one result of a reader search.
 *
 * @param data [DescriptionData] data item used by this Model.
 */
class ReaderSearchResultCell(private val data: DescriptionData) :
    ViewEpoxyModel(ResourceIds.cell_reader_search_result) {
    init {
        // The id uses tag's string form, which is data.toString().
        id("OsCellReaderSearchResultEpoxyModel",
            tag.toString())
    }

    override val tag: DescriptionData
        get() = data

    override fun bind(view: View) {
        super.bind(view)

        view.findViewById<ThemableTextView>(ViewIds.description).text = data.description
        view.findViewById<ThemableTextView>(ViewIds.title).text = data.title
        val separator = view.findViewById<DividerView>(ViewIds.separator)
        // showSeparator only switches between visible and gone; unbind sets the divider back to
        // visible.
        separator.visibility = if (data.showSeparator) View.VISIBLE else View.GONE

        // No listener is set without an action. Because unbind removes the listener, a recycled
        // view never keeps an earlier result's action.
        data.action?.let { action ->
            view.setOnClickListener {
                action.invoke()
            }
        }
    }

    /**
     * Clears both texts and the click and shows the divider again before super.unbind, so the next
     * bind starts from the same state.
     */
    public override fun unbind(view: View) {
        view.findViewById<ThemableTextView>(ViewIds.description).text = ""
        view.findViewById<ThemableTextView>(ViewIds.title).text = ""

        view.setOnClickListener(null)
        view.findViewById<DividerView>(ViewIds.separator).visibility = View.VISIBLE

        super.unbind(view)
    }
}
