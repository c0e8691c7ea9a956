/*
 * Reduces reaction-related actions into ReactionsState, which holds reaction lists keyed by model
 * ID, recent emojis, in-progress review reactions and input settings. Ordinary actions are matched
 * first, and each of them returns early. An OfflineActions.Enqueue is instead inspected through
 * its actionParams, so a queued post, delete or quote reaction is applied to objects at the moment
 * it is enqueued. Both removeUserReaction and withReactionsForObject replace a model's whole list,
 * and withReactionsForObject also drops any entry stored under a local ID.
 */
package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.ReactionsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReactionsState
import com.garvira.android.models.Reaction
import tw.geothings.rekotlin.Action

fun reduceReactions(action: Action, state: AppState): ReactionsState {
    var reactionsState = state.reactions

    // Enqueue actions are routed by their params rather than by action type.
    if (action !is OfflineActions.Enqueue) {
        when (action) {
            is ReactionsActions.UpdateReactions -> {
                // putAll replaces the entire list for every model ID in the action and leaves
                // other models untouched.
                return reactionsState.copy(objects =
                        reactionsState.objects
                                .toMutableMap()
                                .apply { putAll(action.reactionsByModelId) }
                                .toMap()
                )
            }
            is ReactionsActions.SetEmojiSkinIndex -> {
                return reactionsState.copy(emojiSkinIndex = action.emojiSkinIndex)
            }
            is AuthActions.SetAuth -> {
                // Only objects and recent emojis are cleared; emojiSkinIndex and the review
                // reactions survive.
                return reactionsState.copy(objects = emptyMap(), recentEmojis = emptyList())
            }
            is ReactionsActions.AddRecentEmoji -> {
                val newRecentEmojis = reactionsState.recentEmojis
                        .toMutableList()
                        .apply {
                            // Every copy of the emoji is removed before it is reinserted at the
                            // front, so adding A to [A, B, A] yields [A, B].
                            while (contains(action.emoji)) {
                                remove(action.emoji)
                            }
                            add(0, action.emoji)
                        }
                        // keep only the 20 most recent emojis
                        .take(20)

                return reactionsState.copy(recentEmojis = newRecentEmojis)
            }
            is ReactionsActions.StartCreateReview -> {
                // A null list from the action starts the review with no reactions.
                return reactionsState.copy(reviewReactions = action.reactions ?: emptyList())
            }
            is ReactionsActions.AddReviewReaction -> {
                // Without a current user who has an id, the action is ignored.
                val currentUser = state.currentUser ?: return reactionsState
                val currentUserId = currentUser.id ?: return reactionsState
                val currentUserReaction = Reaction(action.character, listOf(currentUserId))
                // distinctBy keeps the first entry per character, so an already present character
                // keeps its existing reaction and the new one is discarded.
                val newReviewReactions = reactionsState.reviewReactions
                        .plus(currentUserReaction)
                        .distinctBy { it.character }

                return reactionsState.copy(reviewReactions = newReviewReactions)
            }
            is ReactionsActions.RemoveReviewReaction -> {
                val newReviewReactions = reactionsState.reviewReactions
                        .filter { it.character != action.character }

                return reactionsState.copy(reviewReactions = newReviewReactions)
            }
            is ReactionsActions.AddEmojiIntoInputFiled -> {
                return reactionsState.copy(inputCharacter = action.character)
            }
        }
    } else {
        // Params of any other type leave the state unchanged.
        val actionParams = action.actionParams

        when (actionParams) {
            is ReactionsRequests.Params.Post -> {
                val currentUserId = state.auth.id ?: return reactionsState
                val reaction = Reaction(
                        character = actionParams.character,
                        users = listOf(currentUserId)
                )
                // The result is a one-entry map from modelId to the updated list, with the chosen
                // reaction first. For example, stored [😀 (u2), 👍 (u1)] with u1 posting 😀 becomes
                // [😀 (u2, u1), 👍 (u1)].
                val objectReactions = actionParams.let { params ->
                    reactionsState.objects[params.modelId]?.let {
                        val oldReaction = it.find { r -> r.character == params.character }
                        val oldReactionIndex = it.indexOfFirst { r -> r.character == params.character }
                        // If the character exists without this user, the user is appended to its
                        // users. An existing reaction that already has this user is kept, and a new
                        // character gets the single-user reaction.
                        val newReaction = if (oldReaction != null && currentUserId !in oldReaction.users) {
                            val newReactionUsers = oldReaction.users.toMutableList().apply { add(currentUserId) }
                            Reaction(params.character, newReactionUsers.toList())
                        } else {
                            oldReaction ?: reaction
                        }
                        val newReactions = listOf(newReaction).plus(it.toMutableList().apply {
                            if (oldReactionIndex != -1) {
                                remove(oldReaction)
                            }
                        }).let { newReactions ->
                            params.modelId to newReactions
                        }
                        mapOf(newReactions)
                    } ?: mapOf(
                            params.modelId to listOf(reaction)
                    )
                }

                // The entry under localId is removed before the new list is put in, so a reaction
                // stored under a temporary ID is replaced by the model ID entry.
                reactionsState = reactionsState.withReactionsForObject(objectReactions, actionParams.localId)
            }
            is ReactionsRequests.Params.Delete -> {
                reactionsState = removeUserReaction(actionParams, reactionsState, state.auth.id)
            }
            is QuotesRequests.FetchByRefAddReactionRequest.Params -> {
                // This branch appends to the list under localId, not modelId, and adds without
                // checking for a duplicate character. With no auth id, the existing or empty list
                // is still written back.
                val newReactions = reactionsState.objects.toMutableMap()
                val oldReactions = newReactions[actionParams.localId]?.toMutableList() ?: mutableListOf()
                val userId = state.auth.id
                val newEmoji = if (userId != null) {
                    Reaction(actionParams.character, listOf(userId))
                } else {
                    null
                }

                newEmoji?.let { oldReactions.add(it) }
                newReactions[actionParams.localId] = oldReactions
                reactionsState = reactionsState.copy(objects = newReactions)
            }
        }
    }

    return reactionsState
}

/**
 * Returns newState unchanged when there is no user id or no list for the model. A matching
 * reaction with a single user is dropped whole. Otherwise the user is removed from that reaction
 * and the list is re-sorted.
 */
fun removeUserReaction(
        params: ReactionsRequests.Params.Delete,
        newState: ReactionsState,
        currentUserId: String?
): ReactionsState {
    // The return inside these lets is non-local, so it leaves removeUserReaction directly.
    currentUserId?.let {
        val newObjects = newState.objects[params.modelId]?.toMutableList()
        newObjects?.let {
            val oldReaction = it.find { it.character == params.character }
            if (oldReaction != null) {
                if (oldReaction.users.size == 1) {
                    it.remove(oldReaction)
                } else {
                    val newUsers = oldReaction.users.toMutableList().apply { remove(currentUserId) }
                    val objectIndex = it.indexOf(oldReaction)
                    it[objectIndex] = oldReaction.copy(users = newUsers.toList())
                    // reactions of the current user go last
                    val sortedList = it.sortedWith(Comparator { reaction1, reaction2 ->
                        compareValues(!reaction1.isMine(currentUserId), !reaction2.isMine(currentUserId))
                    })
                    // The sorted result is copied back into the same mutable list that is passed
                    // to withReactionsForObject below.
                    it.apply {
                        clear()
                        addAll(sortedList)
                    }
                }
            }
            // A null localId removes nothing, so only the model's list is replaced.
            return newState.withReactionsForObject(
                    mapOf(params.modelId to it),
                    null
            )
        }
    }

    return newState
}

/**
 * Returns a copy whose objects map has the localId key removed and then every entry of
 * newReactions put in, overwriting lists for the same keys.
 */
private fun ReactionsState.withReactionsForObject(
        newReactions: Map<String, List<Reaction>>,
        localId: String?
): ReactionsState {
    val withoutOldReactionsObjects = this.objects.toMutableMap().apply {
        remove(localId)
    }

    val withNewReactionsObjects = withoutOldReactionsObjects.toMutableMap().apply {
        putAll(newReactions)
    }

    return this.copy(objects = withNewReactionsObjects)
}
