package com.garvira.android.models

import androidx.annotation.DrawableRes
import com.garvira.android.R

/** The background of this colour's button in the highlight colour selector (ringed when checked). */
@DrawableRes
fun Highlight.Color.getSelectorBackground(): Int = when (this) {
    Highlight.Color.YELLOW -> R.drawable.highlight_selector_yellow
    Highlight.Color.GREEN -> R.drawable.highlight_selector_green
    Highlight.Color.BLUE -> R.drawable.highlight_selector_blue
    Highlight.Color.RED -> R.drawable.highlight_selector_red
}
