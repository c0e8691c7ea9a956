package com.garvira.android.extensions

import java.util.Locale

/** Languages by their tags, for the dictionary's language choices. */
object LocaleExtensions {

    /** The languages the device knows, one locale per language, by display name. */
    fun availableLocales(): List<Locale> =
        Locale.getAvailableLocales()
            .filter { it.language.isNotEmpty() }
            .map { Locale(it.language) }
            .distinct()
            .sortedBy { it.displayName }

    /**
     * The locale of a language tag such as "fr" or "pt-BR", or null when the tag names no known
     * language (then nothing is shown for it).
     */
    fun toLocale(tag: String): Locale? =
        Locale.forLanguageTag(tag).takeIf { it.language.isNotEmpty() && it.language in Locale.getISOLanguages() }

    /** The language of [locale] as a language-only locale, or null when it is not a known one. */
    fun supportedLocale(locale: Locale): Locale? = toLocale(locale.language)
}
