/*
 * Renders an empty-state placeholder with an optional title, subtitle, image and up to two
 * buttons, either as a standalone FrameLayout or as an Epoxy model. Both routes inflate the same
 * layout and hand a PlaceholderData to the companion renderer, so they show the same result. Text
 * is taken from an explicit string first, then from a resource id, and otherwise is empty and
 * hidden. The image and buttons are only touched when their data is supplied.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.garvira.android.ui.base.ViewEpoxyModel
import com.google.android.material.button.MaterialButton
import app.resources.LayoutIds
import app.resources.ViewIds

class EmptyDataSourcePlaceholder(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    /**
     * For each text, a non-null string wins over its resource id, and an id of 0 means no
     * resource.
     */
    data class PlaceholderData(
        val title: String? = null,
        @StringRes val titleResId: Int = 0,
        val subtitle: CharSequence? = null,
        @StringRes val subtitleResId: Int = 0,
        val imageResId: Int = 0,
        val button1: ButtonData? = null,
        val button2: ButtonData? = null
    )

    data class ButtonData(
        @StringRes val textResId: Int,
        @DrawableRes val iconResId: Int = 0,
        @ColorRes val iconTintResId: Int = 0,
        @ColorRes val backgroundTintResId: Int = 0
    ) {
        /**
         * Declared outside the constructor, so it is left out of the data class equals, hashCode
         * and toString, and it can be set after the ButtonData is built.
         */
        var action: ((Context) -> Unit)? = null
    }

    class PlaceholderModel(val data: PlaceholderData) : ViewEpoxyModel(LayoutIds.me___include_list_empty) {
        init {
            // The id comes from the data class toString, so models with different text, image or
            // button fields get different ids. Button actions do not appear in that string, so two
            // models that differ only in their actions share an id.
            id("EmptyDataSourcePlaceholder", data.toString())
        }

        override fun bind(view: View) {
            super.bind(view)

            PlaceholderRenderer.render(view, data)
        }
    }

    private companion object PlaceholderRenderer {
        fun render(view: View, data: PlaceholderData) {
            val titleView = view.findViewById<TextView>(ViewIds.no_activity_title)
            // If title is null and titleResId is 0, the text becomes "" and the next line hides
            // the view with GONE.
            titleView.text = data.title ?: if (data.titleResId != 0) view.context.getString(data.titleResId) else ""
            titleView.visibility = if (titleView.text.isNotEmpty()) View.VISIBLE else View.GONE

            val subtitleView = view.findViewById<TextView>(ViewIds.no_activity_subtitle)
            // The subtitle follows the same fallback as the title, except that an explicit
            // subtitle may be any CharSequence, such as styled text.
            subtitleView.text = data.subtitle ?: if (data.subtitleResId != 0) view.context.getString(data.subtitleResId) else ""
            subtitleView.visibility = if (subtitleView.text.isNotEmpty()) View.VISIBLE else View.GONE

            if (data.imageResId != 0) {
                val imageView = view.findViewById<ImageView>(ViewIds.empty_image)
                imageView.visibility = View.VISIBLE
                imageView.setImageResource(data.imageResId)
            }

            // Each button is looked up and bound only when its ButtonData is non-null.
            data.button1?.let { bindButton(view.findViewById(ViewIds.button1), it) }
            data.button2?.let { bindButton(view.findViewById(ViewIds.button2), it) }
        }

        /**
         * Sets the text from the resource and, when given, an icon and a background tint, then
         * shows the button and wires its click.
         */
        private fun bindButton(button: MaterialButton, data: ButtonData) {
            button.text = button.context.getString(data.textResId)

            if (data.iconResId != 0) {
                button.setIconResource(data.iconResId)
                // When an icon is set without a tint id, any earlier tint is cleared to null
                // rather than kept.
                button.iconTint = if (data.iconTintResId == 0) null else ContextCompat.getColorStateList(button.context, data.iconTintResId)
            }

            if (data.backgroundTintResId != 0)
                button.backgroundTintList = ContextCompat.getColorStateList(button.context, data.backgroundTintResId)

            button.visibility = View.VISIBLE
            // The action is read at click time, so an action assigned after binding still runs
            // when the button is tapped.
            button.setOnClickListener { data.action?.invoke(button.context) }
        }
    }

    init {
        inflate(context, LayoutIds.me___include_list_empty, this)
    }

    /**
     * Used when the placeholder sits directly in a layout instead of coming from an Epoxy model.
     */
    fun bind(data: PlaceholderData) {
        PlaceholderRenderer.render(this, data)
    }
}
