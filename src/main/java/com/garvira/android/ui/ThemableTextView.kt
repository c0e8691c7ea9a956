/*
 * Switches a text view between light and dark text appearance styles for the reader theme. The
 * style family is picked from an XML integer matched to the enum's ordinal. applyTheme stores the
 * theme and applies the matching appearance. onAttachedToWindow re-applies the stored theme, so a
 * view that was never themed gets the WHITE (light) variant when attached.
 */
package com.garvira.android.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.TextViewCompat
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable
import app.resources.StyleIds
import app.resources.StyleableIds

class ThemableTextView constructor(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs),
    ReaderThemeable {

    private val style = TextStyle.fromAttributes(context, attrs, TextStyle.CELL_TITLE)

    /**
     * Kept so that onAttachedToWindow can re-apply the last theme; WHITE until applyTheme is first
     * called.
     */
    private var readerTheme: ReaderTheme = ReaderTheme.WHITE

    /**
     * Example: LABEL_BIG with a dark theme gives LabelBig_Dark. CELL_DETAILS, LABEL_SMALL and
     * LABEL_SMALL_CAPS use one style for every theme.
     */
    private fun textAppearanceRes(readerTheme: ReaderTheme): Int {
        return when (style) {
            TextStyle.H2 -> {
                if (readerTheme.isDark) StyleIds.TextAppearance_Book_H2_Dark
                else StyleIds.TextAppearance_Book_H2_Light
            }
            TextStyle.CELL_TITLE -> {
                if (readerTheme.isDark) StyleIds.TextAppearance_Color_CellTitle_Dark
                else StyleIds.TextAppearance_Color_CellTitle_Light
            }
            TextStyle.CELL_MAIN -> {
                if (readerTheme.isDark) StyleIds.TextAppearance_Color_CellMain_Dark
                else StyleIds.TextAppearance_Color_CellMain_Light
            }
            TextStyle.CELL_DETAILS -> {
                StyleIds.TextAppearance_Color_CellDetails
            }
            TextStyle.LABEL_BIG -> {
                if (readerTheme.isDark) StyleIds.TextAppearance_Color_LabelBig_Dark
                else StyleIds.TextAppearance_Color_LabelBig_Light
            }
            TextStyle.LABEL_SMALL -> {
                StyleIds.TextAppearance_Color_LabelSmall
            }
            TextStyle.LABEL_SMALL_CAPS -> {
                StyleIds.TextAppearance_Color_LabelSmallCaps
            }
        }
    }

    override fun applyTheme(readerTheme: ReaderTheme) {
        this.readerTheme = readerTheme
        TextViewCompat.setTextAppearance(this, textAppearanceRes(readerTheme))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        applyTheme(readerTheme)
    }

    /**
     * Entries have no explicit value and are matched by ordinal (H2 = 0, CELL_TITLE = 1, and so
     * on), so reordering them changes which XML integer maps to which style.
     */
    private enum class TextStyle {
        H2,
        CELL_TITLE,
        CELL_MAIN,
        CELL_DETAILS,
        LABEL_BIG,
        LABEL_SMALL,
        LABEL_SMALL_CAPS;

        companion object {
            fun fromAttributes(context: Context, attrs: AttributeSet?, default: TextStyle): TextStyle {
                attrs ?: return default

                val array = context.theme.obtainStyledAttributes(
                    attrs,
                    StyleableIds.ThemableTextView,
                    0, 0
                )
                try {
                    // An absent attribute yields default.ordinal; e.g. 4 maps to LABEL_BIG, while
                    // 9 matches nothing and falls back to CELL_TITLE.
                    val rawValue = array.getInteger(
                        StyleableIds.ThemableTextView_themableTextStyle,
                        default.ordinal
                    )
                    return values().firstOrNull { style -> style.ordinal == rawValue } ?: default
                } finally {
                    // Recycled in finally so the array is released even when a value is returned.
                    array.recycle()
                }
            }
        }
    }
}
