/*
 * An image view that tints its drawable with a selectable colour list, chosen by whether the
 * reader theme is dark. There is only one style, and reading the attribute always falls back to
 * it. applyTheme stores the theme and tints the current drawable. onAttachedToWindow reapplies the
 * stored theme, which is WHITE until applyTheme is called.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.tintDrawableWithStateList
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable
import app.resources.ColorIds
import app.resources.StyleableIds

class ThemableImageView(context: Context, attrs: AttributeSet?) :
    ImageView(context, attrs), ReaderThemeable {

    /**
     * SELECTABLE is the only style, with value 1. Any other attribute value also resolves to
     * SELECTABLE through the default.
     */
    private enum class ImageViewStyle(private val rawValue: Int) {
        SELECTABLE(1);

        companion object {
            fun fromAttributes(
                context: Context,
                attrs: AttributeSet?,
                defaultStyle: ImageViewStyle
            ): ImageViewStyle {
                if (attrs == null) return defaultStyle
                val typedArray = context.theme.obtainStyledAttributes(
                    attrs,
                    StyleableIds.ThemableImageView,
                    0, 0
                )
                // The finally block recycles the typed array even when reading fails.
                return try {
                    val value =
                        typedArray.getInteger(
                            StyleableIds.ThemableImageView_style,
                            defaultStyle.rawValue
                        )
                    values().firstOrNull {
                        it.rawValue == value
                    } ?: defaultStyle
                } finally {
                    typedArray.recycle()
                }
            }
        }
    }

    private val style = ImageViewStyle.fromAttributes(context, attrs, ImageViewStyle.SELECTABLE)
    private var readerTheme: ReaderTheme = ReaderTheme.WHITE

    /**
     * The boolean when covers both cases, so a dark theme such as BLACK gives selectableDark and
     * any light theme gives selectableLight.
     */
    private fun getSelectableRes(readerTheme: ReaderTheme) = when (style) {
        ImageViewStyle.SELECTABLE -> when (readerTheme.isDark) {
            true -> ColorIds.selectableDark
            false -> ColorIds.selectableLight
        }
    }

    override fun applyTheme(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme
        // If no colour list comes back, the drawable is left as it is. If there is no drawable,
        // null is set.
        ContextCompat.getColorStateList(
            context, getSelectableRes(
                readerTheme
            )
        )?.also {
            setImageDrawable(
                drawable?.tintDrawableWithStateList(
                    it
                )
            )
        }
    }

    /**
     * Each attach re-runs the tint with the last stored theme, so a view that is detached and
     * reattached keeps its colours.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyTheme(readerTheme)
    }
}
