/*
 * An Epoxy list row holding a labelled switch, whose text, checked state and separator visibility
 * come from its ToggleItem on every bind. A tap on the switch calls the handler passed to
 * setOnToggleListener, with the view's context. If no handler has been set, taps do nothing.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import app.R
import com.garvira.android.ui.base.ViewEpoxyModel

class ToggleCell(
    private val data: ToggleItem
) : ViewEpoxyModel(R.layout.item_text_toggle) {

    /**
     * This is a lambda with a receiver, so the handler runs with the Context as this.
     */
    private var onToggle: (Context.() -> Unit)? = null

    init {
        id("ToggleCell", tag.toString())
    }

    override val tag: ToggleItem get() = data

    private fun handleToggleClick(view: View) {
        onToggle?.invoke(view.context)
    }

    override fun bind(view: View): Unit = view.run {
        super.bind(view)
        findViewById<SwitchCompat>(R.id.text_toggle_switch).text = this@ToggleCell.tag.text
        findViewById<SwitchCompat>(R.id.text_toggle_switch).isChecked = this@ToggleCell.tag.isChecked
        findViewById<SwitchCompat>(R.id.text_toggle_switch).setOnClickListener { handleToggleClick(it) }

        findViewById<View>(R.id.separator).visibility =
            if (this@ToggleCell.tag.showSeparator) View.VISIBLE else View.GONE
    }

    override fun unbind(view: View) {
        super.unbind(view)
        // Removing the listener keeps a recycled switch from calling into this model.
        view.findViewById<SwitchCompat>(R.id.text_toggle_switch).setOnClickListener(null)
    }

    fun setOnToggleListener(onToggle: Context.() -> Unit) {
        this.onToggle = onToggle
    }
}
