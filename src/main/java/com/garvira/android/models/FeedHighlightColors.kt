package com.garvira.android.models

import app.resources.ColorIds

/** The background a highlight of [color] gets in the feed and the quote screens. */
fun getFeedHighlightBackgroundColorId(color: Highlight.Color): Int = when (color) {
    Highlight.Color.YELLOW -> ColorIds.feedHighlightYellow
    Highlight.Color.GREEN -> ColorIds.feedHighlightGreen
    Highlight.Color.BLUE -> ColorIds.feedHighlightBlue
    Highlight.Color.RED -> ColorIds.feedHighlightRed
}
