/*
 * Fills a row view from a Data value: badge image, title, separator and tap action. Each bind
 * overwrites all of these, so a reused row keeps nothing from its previous data.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.resources.ViewIds

class PopinCell {
    data class Data(
        val badgeResId: Int? = null,
        val titleText: CharSequence? = null,
        val titleTextResId: Int? = null,
        val showSeparator: Boolean = true,
        val onClick: (() -> Unit)? = null
    )

    companion object PopinCellBinder {
        fun bind(popinCell: View, data: Data) {
            // Without a badge, resource 0 clears any image left from an earlier bind.
            data.badgeResId?.let { res ->
                popinCell.findViewById<ImageView>(ViewIds.mediaview).setImageResource(res)
            } ?: run {
                popinCell.findViewById<ImageView>(ViewIds.mediaview).setImageResource(0)
            }

            // titleText wins over titleTextResId; when neither is set, the title is an empty
            // string.
            popinCell.findViewById<TextView>(ViewIds.tx_title).text = data.titleText ?: data.titleTextResId?.let {
                popinCell.context.getString(it)
            } ?: ""

            popinCell.findViewById<View>(ViewIds.popin_separator).visibility = if(data.showSeparator) View.VISIBLE else View.GONE

            // A listener is always attached, even when onClick is null, so the row still takes
            // taps but they do nothing.
            popinCell.setOnClickListener {
                onPopinClick(data, it)
            }
        }

        private fun onPopinClick(data: Data, view: View) {
            data.onClick?.invoke()
        }
    }
}
