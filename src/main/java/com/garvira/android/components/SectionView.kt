/*
 * Renders a section title for a list. SectionCell carries a SectionData and derives its model id
 * from that data's text form. On bind, SectionBinder writes the title, falling back to the string
 * resource and then to empty text.
 */
package com.garvira.android.components

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.ui.base.ViewEpoxyModel

class SectionView protected constructor() : FrameLayout(null) {

    data class SectionData(
        val title: CharSequence? = null,
        @StringRes
        val titleResId: Int = 0
    ) {
        /**
         * Prints both fields under the name Data, and SectionCell's id is built from this string.
         */
        override fun toString(): String {
            return "Data(title=$title, titleResId=$titleResId)"
        }
    }

    private object SectionBinder {
        /**
         * Null data returns at once and leaves whatever title text the view already shows.
         */
        fun renderTitle(view: View, data: SectionData?) {
            if (data == null) {
                return
            }
            // An explicit title wins. A nonzero titleResId is looked up only when title is null;
            // otherwise the text is set to empty.
            view.findViewById<TextView>(ViewIds.titleView).text = data.title
                ?: if (data.titleResId != 0) view.resources.getString(data.titleResId) else ""
        }
    }

    class SectionCell(private val data: SectionData) : ViewEpoxyModel(ResourceIds.sectionSmall) {
        init {
            // The id comes from SectionData.toString, so equal data yields an equal id.
            id("SectionSmall", tag.toString())
        }

        /**
         * Returns the constructor data, which init reads for the id and bind reads for rendering.
         */
        override val tag: SectionData get() = data

        override fun bind(view: View) {
            super.bind(view)
            binder.renderTitle(view, tag)
        }
    }

    companion object {
        /**
         * SectionBinder holds no state, so one shared object serves every SectionCell.
         */
        private val binder: SectionBinder = SectionBinder
    }
}
