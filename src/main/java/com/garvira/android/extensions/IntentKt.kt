/*
 * Pairs of Intent extensions store and read screen arguments as extras under fixed keys, so each
 * setter and its getter must share a key. Setters ignore null and leave the extra absent. IDs are
 * stored as plain strings. Typed values such as modes, sources and slugs are stored as extras and
 * read back with getSerializableExtra. Quote references are stored as their toString output.
 * Reaction targets and reading contexts are stored as Gson JSON.
 */
package com.garvira.android.extensions

import android.content.Intent
import com.garvira.android.components.SchoolCell
import com.garvira.android.components.user.UserListEpoxyController
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Shelf
import com.google.gson.Gson

fun Intent.setCourseId(value: String?) { value?.let { putExtra("course_id", it) } }

fun Intent.getCourseId(): String? = getStringExtra("course_id")

fun Intent.setFormId(value: String?) { value?.let { putExtra("form_id", it) } }

fun Intent.getFormId(): String? = getStringExtra("form_id")

fun Intent.setGroupId(value: String?) { value?.let { putExtra("group_id", it) } }

fun Intent.getGroupId(): String? = getStringExtra("group_id")

fun Intent.setQuoteId(value: String?) { value?.let { putExtra("quote_id", it) } }

fun Intent.getQuoteId(): String? = getStringExtra("quote_id")

fun Intent.setQuoteRef(value: QuoteRef?) {
    value?.let {
        putExtra("quote_ref", it.toString())
    }
}

/**
 * The string is parsed by QuoteRef.JsonAdapter, so QuoteRef's toString must produce the format
 * that adapter reads.
 */
fun Intent.getQuoteRef(): QuoteRef? = getStringExtra("quote_ref")?.let {
    QuoteRef.JsonAdapter.fromString(it)
}

fun Intent.setReactionTarget(value: ReactionTarget?) {
    value?.let {
        putExtra("reaction_target", Gson().toJson(it, ReactionTarget::class.java))
    }
}

/**
 * If the extra is absent, getStringExtra gives null and Gson's fromJson then returns null.
 */
fun Intent.getReactionTarget(): ReactionTarget? =
    Gson().fromJson(getStringExtra("reaction_target"), ReactionTarget::class.java)

fun Intent.setReadingContext(value: ReadingContext?) {
    value?.let {
        putExtra("reading_context", Gson().toJson(it))
    }
}

fun Intent.getReadingContext(): ReadingContext? =
    Gson().fromJson(getStringExtra("reading_context"), ReadingContext::class.java)

fun Intent.setSchoolId(value: String?) { value?.let { putExtra("school_id", it) } }

fun Intent.getSchoolId(): String? = getStringExtra("school_id")

fun Intent.setSchoolListMode(value: SchoolCell.Mode?) { value?.let { putExtra("school_list_mode", it) } }

/**
 * The non-null cast throws when the extra was never set, so callers must set it before starting
 * the target screen. The same holds for the search type and user list getters.
 */
fun Intent.getSchoolListMode(): SchoolCell.Mode = getSerializableExtra("school_list_mode") as SchoolCell.Mode

fun Intent.setSearchBookType(value: UserAddBookActivity.UserAddBookSource?) {
    value?.let {
        putExtra("search_type", it)
    }
}

fun Intent.getSearchBookType(): UserAddBookActivity.UserAddBookSource = getSerializableExtra("search_type") as UserAddBookActivity.UserAddBookSource

fun Intent.setShelfId(value: String?) { value?.let { putExtra("shelf_id", it) } }

fun Intent.getShelfId(): String? = getStringExtra("shelf_id")

fun Intent.setSlug(value: Shelf.Slug?) { value?.let { putExtra("slug", it) } }

/**
 * Here the cast is nullable, so a missing slug yields null.
 */
fun Intent.getSlug(): Shelf.Slug? = getSerializableExtra("slug") as Shelf.Slug?

fun Intent.setUserId(value: String?) { value?.let { putExtra("user_id", it) } }

fun Intent.getUserId(): String? = getStringExtra("user_id")

fun Intent.setUserList(value: UserListEpoxyController.Type?) { value?.let { putExtra("user_list", it) } }

fun Intent.getUserList(): UserListEpoxyController.Type = getSerializableExtra("user_list") as UserListEpoxyController.Type
