/*
 * Tints a switch's thumb and track with color resources chosen by its XML style and by whether the
 * reader theme is dark. The style is read once at construction. applyTheme only looks at isDark,
 * so two themes with the same darkness give the same colors. The theme is not stored and not
 * re-applied on attach, so the switch keeps its XML or default tint until applyTheme is called.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable
import app.resources.ColorIds
import app.resources.StyleableIds

class ThemableSwitch constructor(context: Context, attrs: AttributeSet?) : SwitchCompat(context, attrs),
    ReaderThemeable {

    private val style = SwitchStyle.fromAttributes(context, attrs, SwitchStyle.ON_OFF)

    /**
     * Example: SELECT with a dark theme gives the select thumb's dark-theme color; ON_OFF with a
     * light theme gives the plain on/off thumb color.
     */
    private fun thumbColorRes(readerTheme: ReaderTheme): Int {
        return when (style) {
            SwitchStyle.ON_OFF -> {
                if (readerTheme.isDark) ColorIds.color_on_off_switch_thumb_enabled_dark_theme
                else ColorIds.color_on_off_switch_thumb_enabled
            }
            SwitchStyle.SELECT -> {
                if (readerTheme.isDark) ColorIds.color_select_switch_thumb_enabled_dark_theme
                else ColorIds.color_select_switch_thumb_enabled
            }
        }
    }

    /**
     * Same choice as the thumb, made from the track color resources.
     */
    private fun trackColorRes(readerTheme: ReaderTheme): Int {
        return when (style) {
            SwitchStyle.ON_OFF -> {
                if (readerTheme.isDark) ColorIds.color_on_off_switch_track_enabled_dark_theme
                else ColorIds.color_on_off_switch_track_enabled
            }
            SwitchStyle.SELECT -> {
                if (readerTheme.isDark) ColorIds.color_select_switch_track_enabled_dark_theme
                else ColorIds.color_select_switch_track_enabled
            }
        }
    }

    override fun applyTheme(readerTheme: ReaderTheme) {
        // A null color state list leaves the current tint in place, for the thumb and for the
        // track alike.
        ContextCompat.getColorStateList(context, thumbColorRes(readerTheme))?.let {
            thumbTintList = it
        }
        ContextCompat.getColorStateList(context, trackColorRes(readerTheme))?.let {
            trackTintList = it
        }

    }

    /**
     * value is the integer that the switchStyle attribute must hold: 1 for ON_OFF, 2 for SELECT.
     */
    private enum class SwitchStyle(private val value: Int) {
        ON_OFF(1),
        SELECT(2);

        companion object {
            fun fromAttributes(context: Context, attrs: AttributeSet?, default: SwitchStyle): SwitchStyle {
                attrs ?: return default

                val array = context.theme.obtainStyledAttributes(
                    attrs,
                    StyleableIds.ThemableSwitch,
                    0, 0
                )
                try {
                    // The theme's switchStyle (AppCompat's, a style reference) is none of these values.
                    if (array.getType(StyleableIds.ThemableSwitch_switchStyle) == android.util.TypedValue.TYPE_REFERENCE) return default
                    // An absent attribute yields default.value; e.g. 2 gives SELECT, while 3
                    // matches no entry and falls back to default.
                    val rawValue = array.getInteger(
                        StyleableIds.ThemableSwitch_switchStyle,
                        default.value
                    )
                    return values().firstOrNull { style -> style.value == rawValue } ?: default
                } finally {
                    // Recycled in finally so every return path releases the array.
                    array.recycle()
                }
            }
        }
    }
}
