package com.garvira.android.extensions

import androidx.annotation.Keep
import com.garvira.android.features.reactions.EmojiLibrary

/**
 * Kept so minification neither removes nor renames it; visible only inside this file.
 */
@Keep
private data class EmojiListProxy(val values: List<EmojiLibrary.ComplexEmoji>)
