/*
 * Holds one immutable set of reader preferences and converts it between three forms. load builds
 * it from SharedPreferences under a key prefix, saveTo writes every field back under the same
 * prefixed keys, and toStyle turns it into a Style for rendering. Enum fields fall back to
 * ReaderDefaults when they are missing or unreadable, while boolean and integer fields fall back
 * to literal defaults that mirror the constructor. The three spacing integers are signed steps
 * around zero, and toStyle maps each one to CSS with separate rates below and above zero.
 */
package com.garvira.android.features.reader

import android.content.Context
import android.content.SharedPreferences
import app.analytics.AnalyticsTracker
import app.resources.DimenIds
import com.garvira.android.extensions.KoinInjectedHolder
import com.garvira.android.extensions.getColorAsRgba
import com.garvira.android.extensions.putEnum
import com.garvira.gutenberg.html.style.Style
import settings.SettingsSnapshot

/**
 * Changed values are made through copy(). In the spacing fields, a step of 0 means the renderer's
 * normal spacing, and nothing in this class clamps them.
 */
data class ReaderSettings(
    val theme: ReaderTheme = ReaderDefaults.defaultTheme,
    val fontFamily: FontFamily = ReaderDefaults.defaultFontFamily,
    val fontSize: ChapterLinks = ReaderDefaults.defaultFontSize,
    val textAlignment: TextAlignment = ReaderDefaults.defaultTextAlignment,
    val useEditorStyle: Boolean = false,
    val showPageNumbers: Boolean = true,
    val enableChangePageWithVolume: Boolean = false,
    val lineSpacing: Int = 0,
    val wordSpacing: Int = 0,
    val letterSpacing: Int = 0
) : SettingsSnapshot {

    /**
     * Line height multiplier derived from [lineSpacing].
     */
    private val lineSpacingScale: Double
        get() {
            val step = lineSpacing.toDouble()
            // Negative and positive steps use different bounds and scales, so the curve bends at
            // zero: -5 gives 1.0 - (-5 / -5.0) * 0.4 = 0.6, 0 gives 1.0, 2 gives 1.0 + (2 / 5.0) *
            // 0.5 = 1.2, and 5 gives 1.5. Steps beyond ±5 keep the same linear slope.
            return if (lineSpacing < 0) {
                1.0 - step / MIN_LINE_SPACING * LINE_SPACING_NEGATIVE_SCALE
            } else {
                1.0 + step / MAX_LINE_SPACING * LINE_SPACING_POSITIVE_SCALE
            }
        }

    /**
     * Creates a style object from these settings and the current page width.
     */
    fun toStyle(context: Context, pageWidth: Int): Style {
        // Margins come back in pixels and are divided by pageWidth below to get fractional insets;
        // for example, a 48 px margin on a 1080 px page gives about 0.044.
        val leftMargin = context.resources.getDimension(DimenIds.readerLeftMargin)
        val rightMargin = context.resources.getDimension(DimenIds.readerRightMargin)
        val stockStyle = Style.create()

        // A pageWidth of zero or less yields 0.0 insets instead of dividing by it. Line height is
        // the font size value scaled by lineSpacingScale, and the table and icon colors come from
        // the current theme.
        return stockStyle.build(
            insetLeft = if (pageWidth > 0) leftMargin.toDouble() / pageWidth else 0.0,
            insetRight = if (pageWidth > 0) rightMargin.toDouble() / pageWidth else 0.0,
            insetTop = 0.0,
            insetBottom = 0.0,
            fontFamilies = fontFamily.cssStack(),
            fontFamily = fontFamily.cssName(),
            fontSize = fontSize.cssName(),
            textAlign = textAlignment.toCssValue(),
            lineHeight = fontSize.cssValue(lineSpacingScale),
            tableHeaderBackgroundColor = context.getColorAsRgba(theme.cardColorRes),
            tableBorderColor = context.getColorAsRgba(theme.dividerColorRes),
            iconTint = context.getColorAsRgba(theme.iconColorRes),
            wordSpacing = when {
                // Word spacing shrinks by 0.05em per negative step but grows by 0.5em per positive
                // step: -2 gives "-0.1em", 3 gives "1.5em", and 0 gives "normal".
                wordSpacing < 0 -> "${wordSpacing * 0.05}em"
                wordSpacing > 0 -> "${wordSpacing * 0.5}em"
                else -> "normal"
            },
            letterSpacing = when {
                // Letter spacing uses finer rates, 0.01em per negative step and 0.05em per
                // positive step: -2 gives "-0.02em" and 2 gives "0.1em".
                letterSpacing < 0 -> "${letterSpacing * 0.01}em"
                letterSpacing > 0 -> "${letterSpacing * 0.05}em"
                else -> "normal"
            },
            useImportantDirectives = useEditorStyle
        )
    }

    /**
     * Saves all properties of these settings to [SharedPreferences].
     * @param editor The [SharedPreferences.Editor] to apply updates.
     * @param keyPrefix The disambiguation prefix applied to the keys on save.
     */
    fun saveTo(editor: SharedPreferences.Editor, keyPrefix: String) {
        // This only stages values on the editor, and the caller must still apply or commit it.
        // load reads the enums back with getString and valueOf, so the stored form has to be each
        // constant's name, and these prefixed keys must match load exactly.
        editor.putEnum(key = themeKey(keyPrefix), enumValue = theme)
        editor.putEnum(key = fontFamilyKey(keyPrefix), enumValue = fontFamily)
        editor.putEnum(key = fontSizeKey(keyPrefix), enumValue = fontSize)
        editor.putEnum(key = textAlignmentKey(keyPrefix), enumValue = textAlignment)
        editor.putBoolean(useEditorStyleKey(keyPrefix), useEditorStyle)
        editor.putBoolean(showPageNumbersKey(keyPrefix), showPageNumbers)
        // The stored key is "changePageWithVolume", not the property name, and changing that
        // string would orphan previously saved values.
        editor.putBoolean(enableChangePageWithVolumeKey(keyPrefix), enableChangePageWithVolume)
        editor.putInt(lineSpacingKey(keyPrefix), lineSpacing)
        editor.putInt(wordSpacingKey(keyPrefix), wordSpacing)
        editor.putInt(letterSpacingKey(keyPrefix), letterSpacing)
    }

    companion object {
        /** Settings with all default values. */
        val DEFAULT = ReaderSettings()

        private const val MIN_LINE_SPACING = -5.0

        private const val MAX_LINE_SPACING = 5.0

        private const val LINE_SPACING_NEGATIVE_SCALE = 0.4

        private const val LINE_SPACING_POSITIVE_SCALE = 0.5

        /**
         * Key helpers join the prefix directly with no separator, so the prefix "book_" yields
         * "book_theme" and an empty prefix yields the bare names.
         */
        private fun themeKey(keyPrefix: String) = "${keyPrefix}theme"

        private fun fontFamilyKey(keyPrefix: String) = "${keyPrefix}fontFamily"

        private fun fontSizeKey(keyPrefix: String) = "${keyPrefix}fontSize"

        private fun textAlignmentKey(keyPrefix: String) = "${keyPrefix}textAlignment"

        private fun useEditorStyleKey(keyPrefix: String) = "${keyPrefix}useEditorStyle"

        private fun showPageNumbersKey(keyPrefix: String) = "${keyPrefix}showPageNumbers"

        private fun enableChangePageWithVolumeKey(keyPrefix: String) =
            "${keyPrefix}changePageWithVolume"

        private fun lineSpacingKey(keyPrefix: String) = "${keyPrefix}lineSpacing"

        private fun wordSpacingKey(keyPrefix: String) = "${keyPrefix}wordSpacing"

        private fun letterSpacingKey(keyPrefix: String) = "${keyPrefix}letterSpacing"

        /**
         * Loads settings from [SharedPreferences].
         * An enum value that is missing or cannot be parsed falls back to its default;
         * a parse failure is reported.
         * @param sharedPreferences The [SharedPreferences] to read from.
         * @param keyPrefix The prefix for disambiguating keys.
         * @return The [ReaderSettings] instance.
         */
        fun load(sharedPreferences: SharedPreferences, keyPrefix: String): ReaderSettings {
            // Each enum is read in its own try block, so one bad stored value resets only that
            // field while the others still load. valueOf throws on a name that matches no
            // constant, and getString throws if the key holds a non-string value. Either error is
            // caught, logged with the enum's class name, and the default kept.
            var theme = ReaderDefaults.defaultTheme
            try {
                val string = sharedPreferences.getString(themeKey(keyPrefix), null)
                if (string != null) {
                    theme = ReaderTheme.valueOf(string)
                }
            } catch (e: Throwable) {
                val tracker = KoinInjectedHolder(AnalyticsTracker::class, null).get()
                tracker.logError(
                    "shared prefs enum failure",
                    e,
                    metadata = mapOf("type" to (ReaderTheme::class.simpleName ?: "???"))
                )
            }

            var fontFamily = ReaderDefaults.defaultFontFamily
            try {
                val string = sharedPreferences.getString(fontFamilyKey(keyPrefix), null)
                if (string != null) {
                    fontFamily = FontFamily.valueOf(string)
                }
            } catch (e: Throwable) {
                val tracker = KoinInjectedHolder(AnalyticsTracker::class, null).get()
                tracker.logError(
                    "shared prefs enum failure",
                    e,
                    metadata = mapOf("type" to (FontFamily::class.simpleName ?: "???"))
                )
            }

            var fontSize = ReaderDefaults.defaultFontSize
            try {
                val string = sharedPreferences.getString(fontSizeKey(keyPrefix), null)
                if (string != null) {
                    fontSize = ChapterLinks.valueOf(string)
                }
            } catch (e: Throwable) {
                val tracker = KoinInjectedHolder(AnalyticsTracker::class, null).get()
                tracker.logError(
                    "shared prefs enum failure",
                    e,
                    metadata = mapOf("type" to (ChapterLinks::class.simpleName ?: "???"))
                )
            }

            var textAlignment = ReaderDefaults.defaultTextAlignment
            try {
                val string = sharedPreferences.getString(textAlignmentKey(keyPrefix), null)
                if (string != null) {
                    textAlignment = TextAlignment.valueOf(string)
                }
            } catch (e: Throwable) {
                val tracker = KoinInjectedHolder(AnalyticsTracker::class, null).get()
                tracker.logError(
                    "shared prefs enum failure",
                    e,
                    metadata = mapOf("type" to (TextAlignment::class.simpleName ?: "???"))
                )
            }

            // The boolean and integer reads sit outside any try block. Their fallback literals
            // repeat the constructor defaults, so changing a default means updating both places.
            return ReaderSettings(
                theme = theme,
                fontFamily = fontFamily,
                fontSize = fontSize,
                textAlignment = textAlignment,
                useEditorStyle = sharedPreferences.getBoolean(
                    useEditorStyleKey(keyPrefix),
                    false
                ),
                showPageNumbers = sharedPreferences.getBoolean(
                    showPageNumbersKey(keyPrefix),
                    true
                ),
                enableChangePageWithVolume = sharedPreferences.getBoolean(
                    enableChangePageWithVolumeKey(keyPrefix),
                    false
                ),
                lineSpacing = sharedPreferences.getInt(
                    lineSpacingKey(keyPrefix),
                    0
                ),
                wordSpacing = sharedPreferences.getInt(
                    wordSpacingKey(keyPrefix),
                    0
                ),
                letterSpacing = sharedPreferences.getInt(
                    letterSpacingKey(keyPrefix),
                    0
                )
            )
        }
    }
}
