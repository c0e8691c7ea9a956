/*
 * Builds a horizontal row of Material buttons from one style and a list of items. ButtonRowHolder
 * carries a ButtonRowData. On each bind it empties its container and, through the companion's
 * inflateButton, inflates one button per item from the layout that the style selects, with a
 * fixed-width Space between neighbours. A click restores the item's checked state and then calls
 * the item's onClick with the button's context. Unbind removes those listeners, then the views.
 */
package com.garvira.android.components

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.children
import app.resources.DimenIds
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.ui.base.ViewEpoxyModel
import com.google.android.material.button.MaterialButton

class ButtonRow {

    enum class ButtonStyle {
        MEDIUM_MAIN,
        LARGE_MAIN
    }

    data class ButtonRowData(
        val style: ButtonStyle,
        val items: List<ButtonItem>
    ) {
        /**
         * The item list prints through ButtonItem.toString, which leaves out onClick, so this
         * string changes only with the style, the titles and the checked states.
         */
        override fun toString(): String {
            return "Data(style=$style, items=$items)"
        }
    }

    /**
     * equals and hashCode compare only titleResId and isChecked, so two items that differ only in
     * onClick are equal. A titleResId of 0 gives a button with no text.
     */
    class ButtonItem(
        @StringRes val titleResId: Int = 0,
        val isChecked: Boolean = false,
    ) {
        /**
         * Mutable and set after construction; when null, a click only resets the checked state.
         */
        var onClick: ((Context) -> Unit)? = null

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ButtonItem) return false

            if (titleResId != other.titleResId) return false
            if (isChecked != other.isChecked) return false

            return true
        }

        /**
         * Combines the two fields that equals compares; for example, titleResId 5 and checked
         * gives 31*5+1 = 156.
         */
        override fun hashCode(): Int {
            var result = titleResId
            result = 31 * result + if (isChecked) 1 else 0
            return result
        }

        override fun toString(): String {
            return "Item(titleResId=$titleResId, isChecked=$isChecked)"
        }
    }

    class ButtonRowHolder(
        private val data: ButtonRowData
    ) : ViewEpoxyModel(ResourceIds.buttonRow) {

        init {
            // data is assigned before this init block runs, so tag is ready here; the id is the
            // ButtonRowData string, e.g. "Data(style=LARGE_MAIN, items=[...])".
            id(tag.toString())
        }

        override fun bind(view: View) {
            super.bind(view)
            // Clearing first keeps a rebind from stacking new buttons on top of the old ones.
            view.findViewById<LinearLayout>(ViewIds.container).removeAllViews()

            val space = view.resources.getDimensionPixelSize(DimenIds.buttonRowSpacing)
            tag.items.forEachIndexed { index, item ->
                if (index >= 1) {
                    view.findViewById<LinearLayout>(ViewIds.container).addView(Space(view.context).apply {
                        layoutParams = LinearLayout.LayoutParams(space, LinearLayout.LayoutParams.WRAP_CONTENT)
                    })
                }

                // The container is passed only so the button gets matching layout params;
                // inflateButton does not attach it, so the addView below is the only insertion.
                val button = inflateButton(
                    view.findViewById(ViewIds.container),
                    item,
                    tag.style
                )
                view.findViewById<LinearLayout>(ViewIds.container).addView(button)
            }

        }

        override fun unbind(view: View) {
            // Only MaterialButton children carry click listeners; Space children are skipped.
            val childIterable = Iterable { view.findViewById<LinearLayout>(ViewIds.container).children.iterator() };
            childIterable.filter { it is MaterialButton }.forEach { it.setOnClickListener(null) }

            view.findViewById<LinearLayout>(ViewIds.container).removeAllViews()
            super.unbind(view)
        }

        override val tag: ButtonRowData get() = data
    }

    companion object {
        private fun inflateButton(
            parent: ViewGroup,
            data: ButtonItem,
            style: ButtonStyle
        ): MaterialButton {
            val layoutRes = getLayoutRes(style)
            val button = LayoutInflater.from(parent.context)
                .inflate(layoutRes, parent, false) as MaterialButton

            // 0 is never a valid resource id, so here it means no title and the text is cleared.
            button.text = if (data.titleResId != 0) {
                parent.context.getString(data.titleResId)
            } else {
                null
            }
            button.isChecked = data.isChecked
            button.setOnClickListener { onButtonClick(button, data, it) }
            return button
        }

        private fun onButtonClick(
            button: MaterialButton,
            data: ButtonItem,
            view: View
        ) {
            // The checked state stays as the item says; the click only notifies the item's handler.
            button.isChecked = data.isChecked
            data.onClick?.invoke(button.context)
        }

        @LayoutRes
        private fun getLayoutRes(style: ButtonStyle): Int {
            // The when covers every ButtonStyle, so adding a style will not compile until it has a
            // layout here.
            return when (style) {
                ButtonStyle.MEDIUM_MAIN -> ResourceIds.buttonMediumMain
                ButtonStyle.LARGE_MAIN -> ResourceIds.buttonLargeMain
            }
        }
    }
}
