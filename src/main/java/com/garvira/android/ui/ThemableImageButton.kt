/*
 * An image button that tints its current drawable to match the reader theme. With TOOLBAR style
 * each of the four themes has its own colour list, while NAVIGATION uses one list for every theme.
 * applyTheme stores the theme and tints the drawable. onAttachedToWindow reapplies the stored
 * theme, which is WHITE until applyTheme is called.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.content.ContextCompat
import com.garvira.android.extensions.tintDrawableWithStateList
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable
import app.resources.ColorIds
import app.resources.StyleableIds

class ThemableImageButton(context: Context, attrs: AttributeSet?) :
    AppCompatImageButton(context, attrs),
    ReaderThemeable {

    /**
     * rawValue is the integer held by the style attribute. A missing or unmatched value gives the
     * default, TOOLBAR.
     */
    private enum class ImageButtonStyle(private val rawValue: Int) {
        TOOLBAR(1), NAVIGATION(2);

        companion object {
            fun fromAttributes(
                context: Context,
                attrs: AttributeSet?,
                defaultStyle: ImageButtonStyle
            ): ImageButtonStyle {
                if (attrs == null) return defaultStyle
                val typedArray = context.theme.obtainStyledAttributes(
                    attrs,
                    StyleableIds.ThemableImageButton,
                    0,
                    0
                )
                // The finally block recycles the typed array even when reading fails.
                return try {
                    val value =
                        typedArray.getInteger(
                            StyleableIds.ThemableImageButton_style,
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

    private val style = ImageButtonStyle.fromAttributes(context, attrs, ImageButtonStyle.TOOLBAR)
    private var readerTheme: ReaderTheme = ReaderTheme.WHITE

    private fun getIconRes(readerTheme: ReaderTheme) = when (style) {
        // This when has no else branch, so adding a ReaderTheme will not compile until it is
        // mapped here.
        ImageButtonStyle.TOOLBAR -> when (readerTheme) {
            ReaderTheme.WHITE -> ColorIds.toolbarIconWhite
            ReaderTheme.SEPIA -> ColorIds.toolbarIconSepia
            ReaderTheme.GRAY -> ColorIds.toolbarIconGray
            ReaderTheme.BLACK -> ColorIds.toolbarIconBlack
        }

        ImageButtonStyle.NAVIGATION -> ColorIds.navigationIcon
    }

    override fun applyTheme(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme
        // With no drawable set, null is passed and the button stays empty. Only the drawable
        // present at call time is tinted, so an image set later stays untinted until the next
        // applyTheme call or attach.
        ContextCompat.getColorStateList(context, getIconRes(readerTheme))?.also {
            setImageDrawable(
                drawable?.tintDrawableWithStateList(
                    it
                )
            )
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyTheme(readerTheme)
    }
}
