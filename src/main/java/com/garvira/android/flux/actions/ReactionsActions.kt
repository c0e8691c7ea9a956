package com.garvira.android.flux.actions

import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.models.Reaction
import tw.geothings.rekotlin.Action

/** Reactions on content, the emoji picker's recent emojis and skin, and the reactions of the review being written. */
object ReactionsActions {
    /** Each model id's whole reaction list. */
    data class UpdateReactions(val reactionsByModelId: Map<String, List<Reaction>>) : Action
    data class SetEmojiSkinIndex(val emojiSkinIndex: Int?) : Action
    data class AddRecentEmoji(val emoji: EmojiLibrary.ComplexEmoji) : Action
    /** The review editor opens with the user's own [reactions]. */
    data class StartCreateReview(val reactions: List<Reaction>?) : Action
    data class AddReviewReaction(val character: String) : Action
    data class RemoveReviewReaction(val character: String) : Action
    /** The emoji picked for the input field, or null once it is inserted. */
    data class AddEmojiIntoInputFiled(val character: String?) : Action
}
