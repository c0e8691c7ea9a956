package com.garvira.android.flux.states

import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.models.Reaction

/**
 * Reactions by the id of what they are on (a local id until the server gives one); the emojis
 * used last (kept across starts) and the skin tone chosen; the reactions of the review being
 * written; the emoji to put into the input field.
 */
data class ReactionsState(
    val objects: Map<String, List<Reaction>> = emptyMap(),
    val recentEmojis: List<EmojiLibrary.ComplexEmoji> = emptyList(),
    val emojiSkinIndex: Int? = null,
    val reviewReactions: List<Reaction> = emptyList(),
    val inputCharacter: String? = null,
)
