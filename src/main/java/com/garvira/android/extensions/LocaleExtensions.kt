package com.garvira.android.extensions

import java.util.Locale

/** Languages as the translation panel lists them: one locale per language, without region. */
object LocaleExtensions {

    /** The language of [languageTag] ("en", "pt-BR" gives "pt"), or null when the tag names none. */
    fun toLocale(languageTag: String): Locale? =
        Locale.forLanguageTag(languageTag).language.takeIf { it.isNotEmpty() }?.let { Locale(it) }

    /** The language of [locale] (the device's en_US gives en), or null when it has none. */
    fun supportedLocale(locale: Locale): Locale? = toLocale(locale.toLanguageTag())

    /** Every language the device knows, each once. */
    fun availableLocales(): List<Locale> =
        Locale.getAvailableLocales().mapNotNull { supportedLocale(it) }.distinct()
}
