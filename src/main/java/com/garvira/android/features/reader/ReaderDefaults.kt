/*
 * Holds the starting reader values (white theme, classic font, NORMAL size, left alignment) that
 * ReaderSettings uses for its defaults and load fallbacks.
 */
package com.garvira.android.features.reader

/**
 * Default values of the reader settings.
 */
object ReaderDefaults {
    @JvmStatic
    val defaultTheme: ReaderTheme = ReaderTheme.WHITE

    @JvmStatic
    val defaultFontFamily: FontFamily = FontFamily.CLASSIC

    @JvmStatic
    val defaultFontSize: ChapterLinks = ChapterLinks.NORMAL

    @JvmStatic
    val defaultTextAlignment: TextAlignment = TextAlignment.LEFT
}
