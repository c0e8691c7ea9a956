/*
 * Full-width divider row for a separator entry in the bookstore content.
 */
package com.garvira.android.components.bookstore

import com.garvira.android.R
import com.garvira.android.models.BookstoreContent
import com.garvira.android.ui.base.ViewEpoxyModel

class SeparatorEpoxyModel (
    private val separator: BookstoreContent.Separator
) : ViewEpoxyModel(R.layout.separator_layout) {

    /**
     * The separator itself is the model's tag.
     */
    override val tag = separator

    init {
        // Take the full row
        spanSizeOverride { totalSpanCount, position, itemCount ->
            return@spanSizeOverride totalSpanCount
        }
    }
}
