/*
 * Renders a row with an optional back icon, title, forward icon and separator. LinkCellItem pairs
 * a fixed LinkCellConfig with a settable click callback, and hands both bind and unbind to one
 * shared binder that updates the child views.
 */
package com.garvira.android.components

import android.content.res.Resources
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.base.ViewEpoxyModel
import app.resources.ResourceIds
import app.resources.ViewIds

class LinkCell protected constructor() :
    FrameLayout(null) {

    /**
     * A non-null title takes precedence over titleResId, and Resources.ID_NULL means no resource.
     */
    data class LinkCellConfig(
        val title: CharSequence? = null,
        @param:StringRes val titleResId: Int = Resources.ID_NULL,
        val showBackIcon: Boolean = false,
        val showForwardIcon: Boolean = false,
        val showSeparator: Boolean = false,
    ) {
        override fun toString(): String =
            "Data(title=$title, titleResId=$titleResId, showBackIcon=$showBackIcon, " +
                "showForwardIcon=$showForwardIcon, showSeparator=$showSeparator)"
    }

    class LinkCellItem(
        private val data: LinkCellConfig,
    ) : ViewEpoxyModel(ResourceIds.defaultLinkCell) {

        /**
         * bind reads this field, so setOnClick must be called before binding to take effect.
         */
        private var onClick: (() -> Unit)? = null

        init {
            // The id is built from the config's toString, so items with equal configs share an id
            // and any field change gives a new one.
            id("DefaultLinkCell", tag.toString())
        }

        override fun bind(view: View) {
            super.bind(view)
            binder.bind(view, tag, onClick)
        }

        override fun unbind(view: View) {
            // Clearing the listener before the base unbind keeps a recycled view from invoking
            // this item's callback.
            binder.bind(view, null, null)
            super.unbind(view)
        }

        override val tag: LinkCellConfig
            get() = data

        fun setOnClick(onClick: (() -> Unit)?) {
            this.onClick = onClick
        }
    }

    private class LinkCellBinder {

        private fun runCallback(callback: () -> Unit, view: View) {
            callback.invoke()
        }

        // A null config only clears the click listener.
        fun bind(view: View, config: LinkCellConfig?, callback: (() -> Unit)?) {
            if (config == null) {
                view.setOnClickListener(null)
                return
            }

            view.findViewById<ImageView>(ViewIds.backIcon)
                .visibility = if (config.showBackIcon) View.VISIBLE else View.GONE
            view.findViewById<TextView>(ViewIds.titleText).apply {
                text = config.title
                    ?: if (config.titleResId != Resources.ID_NULL) {
                        view.context.getString(config.titleResId)
                    } else ""
            }

            view.findViewById<ImageView>(ViewIds.forwardIcon)
                .visibility = if (config.showForwardIcon) View.VISIBLE else View.GONE
            view.findViewById<DividerView>(ViewIds.separator)
                .visibility = if (config.showSeparator) View.VISIBLE else View.GONE

            // With a callback the row gets a selectable background; without one the background is
            // removed, so a reused view shows no press feedback.
            if (callback != null) {
                view.setSelectableBackground()
                view.setOnClickListener { runCallback(callback, it) }
            } else {
                view.setBackgroundResource(0)
                view.setOnClickListener(null)
            }
        }
    }

    companion object {

        /**
         * One binder serves every item because it keeps no per-view state.
         */
        private val binder = LinkCellBinder()
    }
}
