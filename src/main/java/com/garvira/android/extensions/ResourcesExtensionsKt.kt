/*
 * Dimension read in pixels and divided by density to give dp, and the first configured locale,
 * read from the locale list on N and later.
 */
package com.garvira.android.extensions

import android.content.res.Resources
import android.os.Build
import androidx.annotation.DimenRes
import java.util.Locale

fun Resources.getDimensionDp(@DimenRes id: Int): Float =
    getDimension(id) / displayMetrics.density

val Resources.primaryLocale: Locale
    get() {
        val config = this.configuration
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) config.locales[0]
        else @Suppress("deprecation") config.locale
    }
