package com.garvira.android.features.reader.views

import androidx.annotation.ColorInt
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.models.Highlight

/** What a decoration button stands for on the page. */
sealed class Decoration {

    /** A marker: filled for the user's own, drawn with its border colour. */
    class BorderDecoration(private val filled: Boolean, @ColorInt private val borderColor: Int) : Decoration() {
        fun isFilled(): Boolean = filled

        @ColorInt
        fun borderColor(): Int = borderColor
    }

    /** Highlights in the reader's theme: their colour (none for mixed ones) and how many there are. */
    class ShadowDecoration(
        private val theme: ReaderTheme,
        private val color: Highlight.Color?,
        private val size: Int,
    ) : Decoration() {
        fun theme(): ReaderTheme = theme

        fun color(): Highlight.Color? = color

        fun size(): Int = size
    }
}
