/*
 * A button that restyles itself for the reader's colour theme. A layout attribute picks one of
 * four styles. Each style chooses a light or dark text appearance, and CIRCLE alone also gets a
 * background tint. applyTheme stores the theme, then sets the text appearance, the optional
 * background tint and the compound drawable tint. onAttachedToWindow reapplies the stored theme,
 * so a view attached later or reattached shows the last theme.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.TextViewCompat
import com.garvira.android.extensions.tintDrawableWithStateList
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable
import app.resources.ColorIds
import app.resources.StyleIds
import app.resources.StyleableIds

class ThemableButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs),
    ReaderThemeable {

    /**
     * rawValue is the integer held by the style attribute. A value with no match, such as 2, falls
     * back to the default passed in.
     */
    private enum class ButtonStyle(private val rawValue: Int) {
        TEXTUAL(1), SMALLER_TEXT(4), LARGER_TEXT(5), CIRCLE(6);

        companion object {
            fun fromAttributes(
                context: Context,
                attrs: AttributeSet?,
                defaultStyle: ButtonStyle
            ): ButtonStyle {
                // A view built in code has no attributes, so the default is returned without
                // reading a typed array.
                if (attrs == null) return defaultStyle
                val typedArray = context.theme.obtainStyledAttributes(
                    attrs,
                    StyleableIds.ThemableButton,
                    0, 0
                )
                // The finally block recycles the typed array even if reading the integer throws.
                return try {
                    val value =
                        typedArray.getInteger(
                            StyleableIds.ThemableButton_style,
                            defaultStyle.rawValue
                        )
                    // For example, attribute value 6 gives CIRCLE. A missing attribute yields the
                    // default's rawValue, which is 1, so the result is TEXTUAL.
                    values().firstOrNull {
                        it.rawValue == value
                    } ?: defaultStyle
                } finally {
                    typedArray.recycle()
                }
            }
        }
    }

    /**
     * The style is read once at construction and is TEXTUAL when the attribute is missing or
     * unknown.
     */
    private val style = ButtonStyle.fromAttributes(context, attrs, ButtonStyle.TEXTUAL)
    /**
     * Only CIRCLE gets a background tint. null makes applyTheme skip that step.
     */
    private val backgroundTintRes: Int? = when (style) {
        ButtonStyle.CIRCLE -> ColorIds.circleButtonBackground

        else -> null
    }
    /**
     * Starts as WHITE, so the first attach applies WHITE when applyTheme has not been called yet.
     */
    private var readerTheme: ReaderTheme = ReaderTheme.WHITE

    /**
     * CIRCLE falls to the else branch and gets defaultButton whatever the theme is.
     */
    private fun getTextAppearanceRes(readerTheme: ReaderTheme) = when (style) {
        ButtonStyle.TEXTUAL -> when {
            readerTheme.isDark -> StyleIds.textualButtonDark
            else -> StyleIds.textualButtonLight
        }

        ButtonStyle.SMALLER_TEXT -> when {
            readerTheme.isDark -> StyleIds.smallerTextButtonDark
            else -> StyleIds.smallerTextButtonLight
        }

        ButtonStyle.LARGER_TEXT -> when {
            readerTheme.isDark -> StyleIds.largerTextButtonDark
            else -> StyleIds.largerTextButtonLight
        }

        else -> StyleIds.defaultButton
    }

    private fun getThemeColorRes(readerTheme: ReaderTheme): Int = when {
        readerTheme.isDark -> ColorIds.buttonIconDark
        else -> ColorIds.buttonIconLight
    }

    override fun applyTheme(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme
        TextViewCompat.setTextAppearance(this, getTextAppearanceRes(readerTheme))
        backgroundTintRes?.let { colorRes ->
            ContextCompat.getColorStateList(context, colorRes)?.also { colorStateList ->
                ViewCompat.setBackgroundTintList(this, colorStateList)
            }
        }
        // Relative drawables are checked first. If any start, top, end or bottom slot is set, all
        // four slots are tinted and set back; otherwise the absolute left, top, right and bottom
        // slots are used. Empty slots stay null.
        ContextCompat.getColorStateList(context, getThemeColorRes(readerTheme))?.also { colorStateList ->
            if (compoundDrawablesRelative.any { it != null }) {
                val (left, top, right, bottom) = compoundDrawablesRelative.map { it?.tintDrawableWithStateList(colorStateList) }
                setCompoundDrawablesRelative(left, top, right, bottom)
            } else if (compoundDrawables.any { it != null }) {
                val (left, top, right, bottom) = compoundDrawables.map { it?.tintDrawableWithStateList(colorStateList) }
                setCompoundDrawables(left, top, right, bottom)
            }
        }
    }

    /**
     * Reapplies the last stored theme on each attach; until applyTheme is called this is
     * WHITE.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        applyTheme(readerTheme)
    }
}
