package com.garvira.android.extensions

import androidx.annotation.Keep

/**
 * Kept so minification neither removes nor renames it; visible only inside this file.
 */
@Keep
private data class StringListProxy(val values: List<String>)
