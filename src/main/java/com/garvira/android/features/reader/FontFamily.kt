package com.garvira.android.features.reader

import android.content.Context
import android.graphics.Typeface
import app.resources.StringIds

/**
 * The reader's font families. Constant names are persisted by ReaderSettings and parsed back with
 * valueOf, so renaming one resets saved choices to CLASSIC.
 */
enum class FontFamily {
    CLASSIC, MODERN, MONOSPACE;

    /** The CSS font stack: this family first, then the generic fallback. */
    fun cssStack(): String = when (this) {
        CLASSIC -> "Georgia, serif"
        MODERN -> "Helvetica, Arial, sans-serif"
        MONOSPACE -> "Courier, monospace"
    }

    /** The generic CSS family name. */
    fun cssName(): String = when (this) {
        CLASSIC -> "serif"
        MODERN -> "sans-serif"
        MONOSPACE -> "monospace"
    }

    fun displayName(context: Context): String = context.getString(
        when (this) {
            CLASSIC -> StringIds.fontFamilyClassic
            MODERN -> StringIds.fontFamilyModern
            MONOSPACE -> StringIds.fontFamilyMonospace
        }
    )

    fun typeface(context: Context): Typeface = when (this) {
        CLASSIC -> Typeface.SERIF
        MODERN -> Typeface.SANS_SERIF
        MONOSPACE -> Typeface.MONOSPACE
    }
}
