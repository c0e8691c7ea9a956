/*
 * Pairs a writer and a reader for each argument a screen is opened with, so both sides agree on
 * one key and one encoding. Plain ids and strings go in as strings, enums and other Serializable
 * values as Serializable, and model objects as Gson JSON through putGson and getGson. Several ids
 * have more than one writer or reader under different names, and they all share one key. Readers
 * give null when the key is missing or, for Serializable values, when the stored value has another
 * type.
 */
package com.garvira.android.extensions

import android.os.Bundle
import app.analytics.ItemLocation
import com.garvira.android.features.author.AuthorFragment
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.features.courses.CreateClassroomFragment
import com.garvira.android.features.dictionary.DictionaryNavigationStack
import com.garvira.android.features.group.activities.GroupMembersFragment
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.schools.SchoolFragment
import com.garvira.android.features.search.SearchFragment
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.FeedType
import com.garvira.android.models.PostingContext
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Shelf
import com.garvira.android.models.UserReport
import com.google.gson.Gson
import java.io.Serializable

// The arguments the screens are opened with (the routes in ScreenNavigationKt write them, the
// screens read them back). Ids use the keys of the Intent extras in IntentKt. A put of null stores
// nothing; the setters of a value a screen clears again (set...(null)) remove the key.

private fun Bundle.putSerializableOrRemove(key: String, value: Serializable?) {
    // The single helper behind the clearing setters such as setSchoolTab, setTabTypeArgument and
    // the tab property.
    if (value == null) remove(key) else putSerializable(key, value)
}

/** Stored as Gson JSON of the declared type, which the model's own Gson adapter reads back. */
private inline fun <reified T : Any> Bundle.putGson(key: String, value: T?) {
    // A null value leaves any earlier string under key in place.
    value?.let { putString(key, Gson().toJson(it, T::class.java)) }
}

/**
 * Missing keys give null, but a string that is not valid JSON makes Gson throw instead of
 * returning null.
 */
private inline fun <reified T : Any> Bundle.getGson(key: String): T? =
    getString(key)?.let { Gson().fromJson(it, T::class.java) }

/**
 * Because T is reified, as? checks the real type, so a value of another type gives null rather
 * than throwing. This differs from getSerializableValue in BundleKt, which throws.
 */
private inline fun <reified T : Serializable> Bundle.getSerializableAs(key: String): T? = getSerializable(key) as? T

// region ids

fun Bundle.putFormId(value: String?) = writeFormId(value)

/**
 * Both this and putFormId go through readFormId and writeFormId in BundleKt, so form ids from
 * either file share the "form_id" key.
 */
fun Bundle.formIdFrom(): String? = readFormId()

fun Bundle.putBookId(value: String?) { value?.let { putString("book_id", it) } }

fun Bundle.bookIdFrom(): String? = getString("book_id")

/**
 * The only writer of "user_id". writeUserId and putUserIdArgument below just call it, and every
 * user id reader reads the same key, so any writer pairs with any reader.
 */
fun Bundle.putUserId(value: String?) { value?.let { putString("user_id", it) } }

fun Bundle.writeUserId(value: String?) = putUserId(value)

fun Bundle.readUserId(): String? = getString("user_id")

val Bundle.userId: String? get() = readUserId()

fun Bundle.putUserIdArgument(value: String?) = putUserId(value)

fun Bundle.getUserIdArgument(): String? = readUserId()

fun Bundle.putGroupId(value: String?) { value?.let { putString("group_id", it) } }

val Bundle.groupIdArgument: String? get() = getString("group_id")

fun Bundle.putCourseId(value: String?) { value?.let { putString("course_id", it) } }

fun Bundle.readCourseId(): String? = getString("course_id")

fun Bundle.courseIdFrom(): String? = readCourseId()

/**
 * Setting null removes "course_id", while putCourseId(null) keeps an older id. For example, after
 * putCourseId("a"), courseId = null makes readCourseId() return null.
 */
var Bundle.courseId: String?
    get() = readCourseId()
    set(value) = if (value == null) remove("course_id") else putCourseId(value)

/**
 * getSchoolId and schoolIdFrom both read this key.
 */
fun Bundle.putSchoolId(value: String?) { value?.let { putString("school_id", it) } }

fun Bundle.getSchoolId(): String? = getString("school_id")

fun Bundle.schoolIdFrom(): String? = getSchoolId()

fun Bundle.putAuthorId(value: String?) { value?.let { putString("author_id", it) } }

val Bundle.authorIdArgument: String? get() = getString("author_id")

fun Bundle.putShelfId(value: String?) { value?.let { putString("shelf_id", it) } }

val Bundle.shelfId: String? get() = getString("shelf_id")

fun Bundle.putShelfSlug(value: Shelf.Slug?) { value?.let { putSerializable("slug", it) } }

/**
 * An enum or value of another type stored under "slug" reads as null.
 */
val Bundle.shelfSlug: Shelf.Slug? get() = getSerializableAs("slug")

fun Bundle.putShelfTitle(value: String?) { value?.let { putString("shelf_title", it) } }

fun Bundle.putFeedItemId(value: String?) { value?.let { putString("feed_item_id", it) } }

/**
 * Reads the key that putFeedItemId writes, even though the name says item.
 */
fun Bundle.getItemId(): String? = getString("feed_item_id")

fun Bundle.putQuoteId(value: String?) { value?.let { putString("quote_id", it) } }

/**
 * Reads only "quote_id". A pending quote from writeQuoteId is kept apart under "pending_quote_id"
 * and is read by readQuoteIdKey.
 */
fun Bundle.readQuoteId(): String? = getString("quote_id")

/** The quote a just-created annotation belongs to, handed once to the annotations tab. */
fun Bundle.writeQuoteId(value: String?) = if (value == null) remove("pending_quote_id") else putString("pending_quote_id", value)

fun Bundle.readQuoteIdKey(): String? = getString("pending_quote_id")

fun Bundle.putSegmentationId(value: String?) { value?.let { putString("segmentation_id", it) } }

/** The audio position to start from, in seconds. */
fun Bundle.putPosition(value: Float) = putFloat("position", value)

/** Whether the audio book player starts playing as soon as it shows. */
fun Bundle.shouldAutoPlay(): Boolean = getBoolean("autoplay", false)

// endregion

// region values

/** Stored as in Intent.setQuoteRef: its string form, which QuoteRef.JsonAdapter parses back. */
fun Bundle.putQuoteRef(value: QuoteRef?) { value?.let { putString("quote_ref", it.toString()) } }

/**
 * Returns null when nothing was stored; otherwise the string from putQuoteRef is parsed back by
 * QuoteRef.JsonAdapter.
 */
fun Bundle.readQuoteRef(): QuoteRef? = getString("quote_ref")?.let { QuoteRef.JsonAdapter.fromString(it) }

fun Bundle.putQuoteOrigin(value: QuoteFragment.Origin?) { value?.let { putSerializable("quote_origin", it) } }

fun Bundle.readOrigin(): QuoteFragment.Origin? = getSerializableAs("quote_origin")

fun Bundle.putQuoteTabType(value: QuoteFragment.TabType?) { value?.let { putSerializable("quote_tab", it) } }

fun Bundle.readTabType(): QuoteFragment.TabType? = getSerializableAs("quote_tab")

fun Bundle.putDraft(value: String?) { value?.let { putString("draft", it) } }

/**
 * This overload lets a caller keep a second context under its own key; readReadingContext reads
 * only "reading_context".
 */
fun Bundle.putReadingContext(key: String, value: ReadingContext?) = putGson(key, value)

fun Bundle.putReadingContext(value: ReadingContext?) = putReadingContext("reading_context", value)

fun Bundle.writeReadingContext(value: ReadingContext?) = putReadingContext(value)

fun Bundle.readReadingContext(): ReadingContext? = getGson("reading_context")

fun Bundle.putReadingActivityParams(value: ReadingActivityParams?) = putGson("reading_activity_params", value)

fun Bundle.readReadingActivityParams(): ReadingActivityParams? = getGson("reading_activity_params")

fun Bundle.putUserReport(value: UserReport?) = putGson("user_report", value)

fun Bundle.readUserReport(): UserReport? = getGson("user_report")

/**
 * Same as readUserReport, under another name.
 */
fun Bundle.getUserReport(): UserReport? = readUserReport()

fun Bundle.putFeedType(value: FeedType?) = putGson("feed_type", value)

fun Bundle.readFeedType(): FeedType? = getGson("feed_type")

fun Bundle.putReactionTarget(value: ReactionTarget?) = putGson("reaction_target", value)

/** A missing target gives null, as Intent.getReactionTarget does. */
fun Bundle.getReactionTarget(): ReactionTarget? = getGson("reaction_target")

fun Bundle.putGroupMembersArgs(value: GroupMembersFragment.Args?) = putGson("group_members_args", value)

val Bundle.groupMembersArgs: GroupMembersFragment.Args? get() = getGson("group_members_args")

fun Bundle.putItemLocation(value: ItemLocation?) { value?.let { putSerializable("item_location", it) } }

/**
 * A null here keeps any older tab, but setSchoolTab(null) clears it.
 */
fun Bundle.putSchoolTab(value: SchoolFragment.TabType?) { value?.let { putSerializable("school_tab", it) } }

fun Bundle.getSchoolTab(): SchoolFragment.TabType? = getSerializableAs("school_tab")

fun Bundle.setSchoolTab(value: SchoolFragment.TabType?) = putSerializableOrRemove("school_tab", value)

fun Bundle.putAuthorTab(value: AuthorFragment.TabType?) { value?.let { putSerializable("author_tab", it) } }

val Bundle.tabTypeArgument: AuthorFragment.TabType? get() = getSerializableAs("author_tab")

/**
 * Writes the key that putAuthorTab fills, and removes it on null.
 */
fun Bundle.setTabTypeArgument(value: AuthorFragment.TabType?) = putSerializableOrRemove("author_tab", value)

fun Bundle.putSearchTab(value: SearchFragment.SearchTab?) { value?.let { putSerializable("search_tab", it) } }

/**
 * Reads only the search tab, even though the name is generic.
 */
fun Bundle.getTabType(): SearchFragment.SearchTab? = getSerializableAs("search_tab")

fun Bundle.putUserTab(value: UserFragment.UserTab?) { value?.let { putSerializable("user_tab", it) } }

/**
 * Reading uses getSerializableAs, so a value of another type gives null; assigning null removes
 * "course_tab".
 */
var Bundle.tab: CourseFragment.Tab?
    get() = getSerializableAs("course_tab")
    set(value) = putSerializableOrRemove("course_tab", value)

fun Bundle.putCreateMode(value: CreateClassroomFragment.Mode?) { value?.let { putSerializable("create_mode", it) } }

/**
 * Reads the mode that putCreateMode stored.
 */
fun Bundle.modeFrom(): CreateClassroomFragment.Mode? = getSerializableAs("create_mode")

/**
 * Dictionary and translation keys use separate keys, so one bundle can hold both at once.
 */
fun Bundle.putDictionaryKey(value: DictionaryKey.Dictionary?) = putGson("dictionary_key", value)

fun Bundle.readDictionaryKey(): DictionaryKey.Dictionary? = getGson("dictionary_key")

fun Bundle.putTranslationKey(value: DictionaryKey.Translation?) = putGson("translation_key", value)

fun Bundle.readTranslationKey(): DictionaryKey.Translation? = getGson("translation_key")

fun Bundle.putPostingContext(value: PostingContext?) = putGson("posting_context", value)

/**
 * Gives null when no context was stored.
 */
fun Bundle.readPostingContext(): PostingContext? = getGson("posting_context")

/** Stored as Gson JSON under [key]; the dictionary reads it back with Gson. */
fun putNavigationStack(bundle: Bundle, key: String, value: DictionaryNavigationStack) =
    bundle.putString(key, Gson().toJson(value))

// endregion
