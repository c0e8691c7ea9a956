package com.garvira.android.features.reader

/**
 * Enum representing text alignment options for the reader.
 */
enum class TextAlignment {
    /**
     * Constant names are persisted and parsed with valueOf, so renaming one drops saved choices.
     */
    LEFT,
    JUSTIFY;

    /** Gets the CSS text-align value for this alignment. */
    fun toCssValue(): String = when (this) {
        LEFT -> "left"
        JUSTIFY -> "justify"
    }
}
