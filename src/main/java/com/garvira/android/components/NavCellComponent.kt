/*
 * Binds a navigation row from a NavCellData value: an optional tinted start icon, a title, an
 * optional label, a background colour, a divider and an optional action view. NavCellModel holds
 * the data and an optional click callback, and bind and unbind both hand the row view to the
 * shared companion bind. Unbind passes null data, which only clears the root click listener; the
 * texts, icon and action view keep their last values until the next bind sets them again.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import com.garvira.android.R
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.base.ViewEpoxyModel

class NavCellComponent protected constructor() : FrameLayout(null) {

    data class NavCellData(
        val startIconResId: Int = 0,
        @ColorRes val iconTintResId: Int = R.color.defaultIconTint,
        val title: CharSequence? = null,
        @StringRes val titleResId: Int = 0,
        @ColorRes val titleColorResId: Int = 0,
        val label: CharSequence? = null,
        @StringRes val labelResId: Int = 0,
        @ColorRes val backgroundColorResId: Int = 0,
        var showSeparator: Boolean = true
    )

    /**
     * Epoxy model for one row; its tag is the data, and onClick may be set after construction but
     * before the row is bound.
     */
    class NavCellModel(data: NavCellData) : ViewEpoxyModel(R.layout.nav_cell) {
        override val tag: NavCellData = data
        var onClick: ((Context) -> Unit)? = null

        init {
            // NavCellData is a data class, so its toString lists every field; two rows with
            // identical data therefore get the same id.
            id("NavCell", tag.toString())
        }

        override fun bind(view: View) {
            super.bind(view)
            NavCellComponent.bind(view, tag, onClick)
        }

        override fun unbind(view: View) {
            NavCellComponent.bind(view, null, null)
            super.unbind(view)
        }
    }

    private companion object {
        fun bind(
            view: View,
            data: NavCellData?,
            onClick: ((Context) -> Unit)?
        ) {
            // A null data value only detaches the root listener and returns, leaving every child
            // view as it was.
            if (data == null) {
                view.setOnClickListener(null)
                return
            }

            // The tint defaults to R.color.defaultIconTint, so a tint is applied unless the caller
            // passes 0, which clears any tint left from an earlier bind.
            if (data.iconTintResId != 0) {
                val colorStateList = ContextCompat.getColorStateList(view.context, data.iconTintResId)
                ImageViewCompat.setImageTintList(view.findViewById<ImageView>(R.id.icon), colorStateList)
            } else {
                ImageViewCompat.setImageTintList(view.findViewById<ImageView>(R.id.icon), null)
            }

            // An icon id of 0 hides the icon, but the tint above has already been set on it.
            if (data.startIconResId != 0) {
                view.findViewById<ImageView>(R.id.icon).setImageResource(data.startIconResId)
                view.findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.icon).visibility = View.GONE
            }

            // The title comes from the first source that is set: the title text, then the
            // titleResId string, otherwise an empty string; with title null and titleResId 0 the
            // row shows no title.
            view.findViewById<TextView>(R.id.title).text = data.title
                ?: if (data.titleResId != 0) view.resources.getString(data.titleResId) else ""
            // A titleColorResId of 0 falls back to R.color.defaultTitleColor, so a recycled row
            // never keeps an earlier custom colour.
            val titleColorResId = if (data.titleColorResId != 0) {
                data.titleColorResId
            } else R.color.defaultTitleColor
            view.findViewById<TextView>(R.id.title).setTextColor(
                ContextCompat.getColor(view.context, titleColorResId)
            )

            view.findViewById<TextView>(R.id.label).text = data.label
                ?: if (data.labelResId != 0) view.resources.getString(data.labelResId) else ""
            // Visibility is read from the text just set, so a label of only spaces is hidden as
            // well as an empty one.
            view.findViewById<TextView>(R.id.label).visibility =
                if (!view.findViewById<TextView>(R.id.label).text.isNullOrBlank()) View.VISIBLE else View.GONE

            if (data.backgroundColorResId != 0) {
                view.setBackgroundColor(ContextCompat.getColor(view.context, data.backgroundColorResId))
            } else {
                // Resource 0 removes the background, so a colour from an earlier bind does not
                // remain.
                view.setBackgroundResource(0)
            }

            view.findViewById<DividerView>(R.id.divider).visibility =
                if (data.showSeparator) View.VISIBLE else View.GONE

            // Clicks go to the actionView child rather than the root, and that view is shown only
            // when there is a callback; it receives the row's context.
            if (onClick != null) {
                view.findViewById<View>(R.id.actionView).setOnClickListener {
                    onClick.invoke(view.context)
                }
                view.findViewById<View>(R.id.actionView).visibility = View.VISIBLE
            } else {
                view.findViewById<View>(R.id.actionView).setOnClickListener(null)
                view.findViewById<View>(R.id.actionView).visibility = View.GONE
            }
        }
    }
}
