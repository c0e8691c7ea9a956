/*
 * Shows a counter in a TextView: null gives an unavailable message and disables the view, zero
 * clears the text and disables it, and any other value shows a locale-formatted number with the
 * view enabled.
 */
package com.garvira.android.features.stats

import android.widget.TextView
import java.text.NumberFormat
import app.resources.StringIds

fun setCounterText(view: TextView, counter: Int?) = view.applyCounterText(counter)

private fun TextView.applyCounterText(counter: Int?) {
    if (counter == null) {
        this.text = resources.getString(StringIds.counter_unavailable)
        this.isEnabled = false
    } else if (counter == 0) {
        this.text = ""
        this.isEnabled = false
    } else {
        this.text = NumberFormat.getInstance().format(counter)
        this.isEnabled = true
    }
}
