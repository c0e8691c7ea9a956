package com.garvira.android.features.reader

/** A view that recolours itself for the reader's theme (see ReaderTheme.applyTo). */
interface ReaderThemeable {
    fun applyTheme(readerTheme: ReaderTheme)
}
