package com.garvira.android.features.reader

/**
 * The reader's font sizes, smallest first; the settings panel steps through them with
 * previousLink/nextLink. Constant names are persisted by ReaderSettings.
 */
enum class ChapterLinks(private val scale: Double) {
    SMALLEST(0.8), SMALL(0.9), NORMAL(1.0), LARGE(1.15), LARGER(1.3), LARGEST(1.5);

    /** The CSS font-size value: a percentage of the default size. */
    fun cssName(): String = "${(scale * 100).toInt()}%"

    /** The CSS line-height for this size with the line spacing scale applied, e.g. "1.5em". */
    fun cssValue(lineSpacingScale: Double): String =
        "${"%.2f".format(java.util.Locale.US, BASE_LINE_HEIGHT * lineSpacingScale)}em"

    /** The font size scale relative to NORMAL. */
    val textScale: Double get() = scale

    /** The next smaller size, or null for the smallest. */
    fun previousLink(): ChapterLinks? = values().getOrNull(ordinal - 1)

    /** The next larger size, or null for the largest. */
    fun nextLink(): ChapterLinks? = values().getOrNull(ordinal + 1)

    companion object {
        private const val BASE_LINE_HEIGHT = 1.5
    }
}
