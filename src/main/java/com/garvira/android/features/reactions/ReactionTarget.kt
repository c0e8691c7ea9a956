package com.garvira.android.features.reactions

import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.ReactionsActions
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.ReactionsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.PostingContext
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.Reaction
import com.garvira.android.models.ReadingContext
import com.garvira.android.network.models.Model
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type
import java.util.UUID
import tw.geothings.rekotlin.Action

/**
 * What a reaction strip or the reactions picker reacts to: an object the API keeps reactions on
 * (`{model}/{id}/reactions`), the review being written, the text input, or a fixed list to show.
 * Reactions are posted through the offline queue, so they show at once and survive a lost network.
 */
@JsonAdapter(ReactionTarget.Adapter::class)
sealed class ReactionTarget {

    /** The "target" of the "Add Reaction" and "Remove Reaction" events; null sends none. */
    abstract val analyticsName: String?

    /** The reactions shown for this target; null while none are known. */
    abstract fun getReactions(state: AppState): List<Reaction>?

    /** The action that adds [character] as the current user's reaction; null for none. */
    abstract fun buildAddReactionAction(character: String, state: AppState): Action?

    /** The action that removes the current user's [character] reaction; null for none. */
    open fun buildRemoveReactionAction(character: String): Action? = null

    /** The action that fetches this target's reactions; null when there is nothing to fetch. */
    open fun buildFetchAction(): Action? = null

    /** An object the API keeps reactions on, stored in the state under its id. */
    abstract class ModelTarget(private val model: Model, private val modelId: String) : ReactionTarget() {
        override fun getReactions(state: AppState) = state.reactions.objects[modelId]

        override fun buildAddReactionAction(character: String, state: AppState): Action? =
            OfflineActions.Enqueue(ReactionsRequests.Params.Post(model, modelId, character, null))

        override fun buildRemoveReactionAction(character: String): Action? =
            OfflineActions.Enqueue(ReactionsRequests.Params.Delete(model, modelId, character, null, null))

        override fun buildFetchAction(): Action? = ReactionsRequests.Fetch(model, modelId, null)

        override fun toString() = "${javaClass.simpleName}($modelId)"
    }

    /** A feed item. */
    class Activity(val activityId: String) : ModelTarget(Model.ACTIVITIES, activityId) {
        override val analyticsName get() = "Activity"
    }

    class Author(val authorId: String) : ModelTarget(Model.AUTHORS, authorId) {
        override val analyticsName get() = "Author"
    }

    class Book(val bookId: String) : ModelTarget(Model.BOOKS, bookId) {
        override val analyticsName get() = "Book"
    }

    /** The reactions of the review being written, sent with it. */
    class BookReview : ReactionTarget() {
        override val analyticsName get() = "Book Review"

        override fun getReactions(state: AppState) = state.reactions.reviewReactions

        override fun buildAddReactionAction(character: String, state: AppState): Action? =
            ReactionsActions.AddReviewReaction(character)

        override fun buildRemoveReactionAction(character: String): Action? =
            ReactionsActions.RemoveReviewReaction(character)

        override fun toString() = "BookReview"
    }

    /**
     * A quote, known by its id or, before it has one, by its ref: then the reaction is kept under
     * [localId] until the quote is fetched and the reaction posted on it.
     */
    class Quote private constructor(
        val quoteId: String?,
        val quoteRef: QuoteRef?,
        val readingContext: ReadingContext?,
        val postingContext: PostingContext,
        val sessionId: String?,
        val localId: String = UUID.randomUUID().toString(),
    ) : ReactionTarget() {
        override val analyticsName get() = "Quote"

        override fun getReactions(state: AppState) = state.reactions.objects[quoteId ?: localId]

        override fun buildAddReactionAction(character: String, state: AppState): Action? =
            OfflineActions.Enqueue(
                if (quoteId != null) ReactionsRequests.Params.Post(Model.QUOTES, quoteId, character, postingContext)
                else QuotesRequests.FetchByRefAddReactionRequest.Params(quoteRef!!, character, postingContext, localId)
            )

        override fun buildRemoveReactionAction(character: String): Action? =
            quoteId?.let { OfflineActions.Enqueue(ReactionsRequests.Params.Delete(Model.QUOTES, it, character, sessionId, postingContext)) }

        override fun buildFetchAction(): Action? =
            quoteId?.let { ReactionsRequests.Fetch(Model.QUOTES, it, readingContext) }

        override fun toString() = "Quote(${quoteId ?: quoteRef})"

        companion object {
            fun fromQuoteId(quoteId: String, readingContext: ReadingContext, sessionId: String?) =
                Quote(quoteId, null, readingContext, readingContext.asHighlightPostingContext, sessionId)

            fun fromQuoteRef(quoteRef: QuoteRef, postingContext: PostingContext, sessionId: String?) =
                Quote(null, quoteRef, null, postingContext, sessionId)
        }
    }

    /** Reactions shown as they are, with nothing to add or remove. */
    class ReactionList(val reactions: List<Reaction>) : ReactionTarget() {
        override val analyticsName: String? get() = null

        override fun getReactions(state: AppState) = reactions

        override fun buildAddReactionAction(character: String, state: AppState): Action? = null

        override fun toString() = "ReactionList(${reactions.map { it.character }})"
    }

    /** The text input: a picked emoji goes into the text. */
    class InputFieldReaction : ReactionTarget() {
        override val analyticsName: String? get() = null

        override fun getReactions(state: AppState): List<Reaction>? = null

        override fun buildAddReactionAction(character: String, state: AppState): Action? =
            ReactionsActions.AddEmojiIntoInputFiled(character)

        override fun toString() = "InputFieldReaction"
    }

    /** The user's favourite reaction, which nothing in the program sets yet: it adds nothing. */
    class UserFavoriteReaction : ReactionTarget() {
        override val analyticsName: String? get() = null

        override fun getReactions(state: AppState): List<Reaction>? = null

        override fun buildAddReactionAction(character: String, state: AppState): Action? = null

        override fun toString() = "UserFavoriteReaction"
    }

    /**
     * Gson writes a target as {"type": its class's simple name, "value": its fields} and reads it
     * back into that class, so a target survives an intent or arguments bundle. Serialize with the
     * declared type `ReactionTarget` so that Gson picks this adapter.
     */
    class Adapter : JsonSerializer<ReactionTarget>, JsonDeserializer<ReactionTarget> {
        private val types = listOf(
            Activity::class.java, Author::class.java, Book::class.java, BookReview::class.java,
            Quote::class.java, ReactionList::class.java, InputFieldReaction::class.java,
            UserFavoriteReaction::class.java,
        ).associateBy { it.simpleName }

        override fun serialize(src: ReactionTarget, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            JsonObject().apply {
                addProperty("type", src.javaClass.simpleName)
                add("value", context.serialize(src, src.javaClass))
            }

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ReactionTarget {
            val obj = json.asJsonObject
            return context.deserialize(obj["value"], types.getValue(obj["type"].asString))
        }
    }
}
