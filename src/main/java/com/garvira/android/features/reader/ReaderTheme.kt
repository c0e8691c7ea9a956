package com.garvira.android.features.reader

import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorRes
import app.resources.ColorIds
import com.garvira.android.models.Highlight
import java.util.Stack

/**
 * Constant names are persisted by ReaderSettings and parsed back with valueOf, so renaming one
 * resets saved themes to WHITE.
 */
enum class ReaderTheme {
    WHITE, SEPIA, GRAY, BLACK;

    /** Text color resource for this theme. */
    @get:ColorRes
    val textColorRes: Int
        get() = when (this) {
            WHITE -> ColorIds.textWhite
            SEPIA -> ColorIds.textSepia
            // GRAY and BLACK share resources for text, accent, icon and secondary text. Only their
            // background, divider and card colors differ.
            GRAY, BLACK -> ColorIds.textDark
        }

    /** Background color resource for this theme. */
    @get:ColorRes
    val backgroundColorRes: Int
        get() = when (this) {
            WHITE -> ColorIds.backgroundWhite
            SEPIA -> ColorIds.backgroundSepia
            GRAY -> ColorIds.backgroundGray
            BLACK -> ColorIds.backgroundBlack
        }

    /** Accent color resource for this theme. */
    @get:ColorRes
    val accentColorRes: Int
        get() = when (this) {
            WHITE -> ColorIds.accentWhite
            SEPIA -> ColorIds.accentSepia
            GRAY, BLACK -> ColorIds.accentDark
        }

    /** Divider color resource for this theme. */
    @get:ColorRes
    val dividerColorRes: Int
        get() = when (this) {
            WHITE -> ColorIds.dividerWhite
            SEPIA -> ColorIds.dividerSepia
            GRAY -> ColorIds.dividerGray
            BLACK -> ColorIds.dividerBlack
        }

    /** Icon color resource for this theme. */
    @get:ColorRes
    val iconColorRes: Int
        get() = when (this) {
            WHITE -> ColorIds.iconWhite
            SEPIA -> ColorIds.accentSepia
            GRAY, BLACK -> ColorIds.accentDark
        }

    /** Card color resource for this theme. */
    @get:ColorRes
    val cardColorRes: Int
        get() = when (this) {
            WHITE -> ColorIds.cardWhite
            SEPIA -> ColorIds.cardSepia
            GRAY -> ColorIds.cardGray
            BLACK -> ColorIds.cardBlack
        }

    /** Secondary text color resource for this theme. */
    @get:ColorRes
    val secondaryTextColorRes: Int
        get() = when (this) {
            WHITE -> ColorIds.secondaryTextWhite
            SEPIA -> ColorIds.secondaryTextSepia
            GRAY, BLACK -> ColorIds.accentDark
        }

    /** True for the GRAY and BLACK themes, false for WHITE and SEPIA. */
    val isDark: Boolean
        get() = when (this) {
            WHITE, SEPIA -> false
            GRAY, BLACK -> true
        }

    /** Highlight color resource for a given highlight color in this theme. */
    @ColorRes
    fun getHighlightColorRes(highlightColor: Highlight.Color): Int = when (highlightColor) {
        // The theme does not affect the result: every theme gets the same resource for a given
        // highlight color.
        Highlight.Color.YELLOW -> ColorIds.highlightYellow
        Highlight.Color.BLUE -> ColorIds.highlightBlue
        Highlight.Color.RED -> ColorIds.highlightRed
        Highlight.Color.GREEN -> ColorIds.highlightGreen
    }

    /**
     * Applies this theme to the view hierarchy starting from [rootView].
     * Traverses all child views and applies theme to any ReaderThemeable implementations.
     */
    fun applyTo(rootView: View) {
        // An explicit stack avoids recursion on deep hierarchies. A parent is themed before its
        // children, and siblings are visited last to first because they are pushed in index order.
        val viewStack = Stack<View>().apply { push(rootView) }
        while (viewStack.isNotEmpty()) {
            val currentView = viewStack.pop()
            // A themeable ViewGroup still has its children traversed below.
            if (currentView is ReaderThemeable) {
                currentView.applyTheme(this)
            }
            if (currentView is ViewGroup) {
                for (i in 0 until currentView.childCount) {
                    viewStack.push(currentView.getChildAt(i))
                }
            }
        }
    }
}
