/*
 * Request actions for shelves: listing a user's shelves, listing the form ids on a custom shelf or
 * on one of the user's slug shelves, creating a shelf and setting its privacy, and adding or
 * removing single forms. The form-id fetches read their sort order from
 * state.shelves.sortingShelfParams, keyed by shelf id for custom shelves and by userId + slug for
 * slug shelves, and fall back to LAST_ADDED. Paged fetches echo their offset and the relative
 * count from the headers. Adds and privacy updates dispatch nothing, while removals dispatch
 * Success whether or not the answer has a body.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import app.resources.StringIds
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Shelf
import com.garvira.android.network.models.SimplePrivacyBody
import com.garvira.android.network.models.TitleBody
import okhttp3.Headers
import retrofit2.Call
import tw.geothings.rekotlin.Action

object ShelvesRequests {

    /** The orders a shelf's forms can be listed in; key is the value of the API's sort parameter. */
    enum class SortingShelvesKey(val key: String, val nameResId: Int) {
        /**
         * LAST_ADDED is the order used whenever none is stored for a shelf.
         */
        LAST_ADDED("-added", StringIds.shelfSortLastAdded),
        TITLE("title", StringIds.shelfSortTitle),
        AUTHOR("author", StringIds.shelfSortAuthor),
    }

    class FetchShelvesForUser(
        private val userId: String,
        private val offset: Int = 0,
        private val limit: Int = 50,
    ) : DragonstoneRequest<List<Shelf>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<Shelf>> =
            client.fetchUserShelves(userId, offset, limit)

        override fun onSuccess(result: List<Shelf>, headers: Headers) {
            // The user id and offset are echoed so the page lands in that user's list at the right
            // place.
            dispatch(Success(userId, result, offset, headers.xGarviraCountRelative()))
        }

        data class Success(val userId: String, val shelves: List<Shelf>, val offset: Int, val totalCount: RelativeCount?) : Action
    }

    /** The user's shelves changed most recently first. */
    class FetchLastModifiedShelves(private val userId: String, private val limit: Int) :
        DragonstoneRequest<List<Shelf>>() {
        /**
         * Always asks for the first page, sorted by "-modified"; no count is passed on.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<List<Shelf>> =
            client.fetchUserShelves(userId, 0, limit, "-modified")

        override fun onSuccess(result: List<Shelf>, headers: Headers) {
            dispatch(Success(userId, result))
        }

        data class Success(val userId: String, val shelves: List<Shelf>) : Action
    }

    /** A page of the form ids of a shelf, in the order chosen for that shelf. */
    class GetShelfForms(private val shelfId: String, private val limit: Int, private val offset: Int) :
        DragonstoneRequest<List<String>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<String>> {
            // The constructor takes limit before offset, and getShelfForms gets them in that order
            // too, unlike getShelfFormIds below.
            val sort = state.shelves.sortingShelfParams[shelfId] ?: SortingShelvesKey.LAST_ADDED
            return client.getShelfForms(shelfId, sort.key, limit, offset)
        }

        override fun onSuccess(result: List<String>, headers: Headers) {
            dispatch(Success(shelfId, result, offset, headers.xGarviraCountRelative()))
        }

        data class Success(val shelfId: String, val formIds: List<String>, val offset: Int, val totalCount: RelativeCount?) : Action
    }

    /**
     * A page of the form ids of one of a user's own shelves (reading, read, last read...), in the
     * order chosen for it (stored under userId + slug).
     */
    class FetchSlugShelfFormsRequest private constructor(
        private val userId: String,
        private val slug: Shelf.Slug,
        private val offset: Int,
        private val limit: Int,
    ) : DragonstoneRequest<List<String>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<String>> {
            // The lookup key is userId joined with the slug's string form, so the order must be
            // stored under a key built the same way to be found here.
            val sort = state.shelves.sortingShelfParams[userId + slug] ?: SortingShelvesKey.LAST_ADDED
            return client.getShelfFormIds(userId, slug.value, sort.key, offset, limit)
        }

        override fun onSuccess(result: List<String>, headers: Headers) {
            dispatch(Success(userId, slug, result, offset, headers.xGarviraCountRelative()))
        }

        data class Success(val userId: String, val slug: Shelf.Slug, val formsIds: List<String>, val offset: Int, val totalCount: RelativeCount?) : Action

        /**
         * The constructor is private, so build is the only way in; it supplies offset 0 and limit
         * 50 by default.
         */
        companion object {
            fun build(userId: String, slug: Shelf.Slug, offset: Int = 0, limit: Int = 50) =
                FetchSlugShelfFormsRequest(userId, slug, offset, limit)
        }
    }

    /** Creates a shelf, then gives it the privacy chosen; isSilent leaves out the confirmation. */
    class CreateShelf(
        private val title: String,
        private val privacyValue: PrivacyValue?,
        private val isSilent: Boolean = false,
    ) : DragonstoneRequest<Shelf>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Shelf> =
            client.createShelf(TitleBody(title))

        override fun onSuccess(result: Shelf, headers: Headers) {
            // UpdatePrivacy for the new shelf id is dispatched before Success; with no privacy
            // chosen only Success is sent.
            privacyValue?.let { dispatch(UpdatePrivacy(result.id, it)) }
            dispatch(Success(result, isSilent))
        }

        data class Success(val shelf: Shelf, val isSilent: Boolean) : Action
    }

    class UpdatePrivacy(private val shelfId: String, private val privacyValue: PrivacyValue) :
        DragonstoneRequest<com.garvira.android.network.models.RawResponse>() {
        /**
         * Dispatches nothing on success; the shelf's stored privacy is not updated by this class.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<com.garvira.android.network.models.RawResponse> =
            client.updateShelfPrivacy(shelfId, SimplePrivacyBody(privacyValue))
    }

    /** Adds one form to one of the user's own shelves (reading, wants to read, read). */
    class AddFormToUserShelf(private val userId: String, private val slug: Shelf.Slug, private val formId: String) :
        DragonstoneRequest<com.garvira.android.network.models.RawResponse>() {
        /**
         * Sends a one-element array holding the form id.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<com.garvira.android.network.models.RawResponse> =
            client.updateUserShelfForms(userId, slug.value, arrayOf(formId))

        // The answer may have no body.
        override fun onSuccess(headers: Headers) = Unit
    }

    /** Adds one form to a custom shelf. */
    class AddFormToShelf(private val shelfId: String, private val formId: String) :
        DragonstoneRequest<com.garvira.android.network.models.RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<com.garvira.android.network.models.RawResponse> =
            client.updateShelfForms(shelfId, arrayOf(formId))

        // The answer may have no body.
        override fun onSuccess(headers: Headers) = Unit
    }

    /** Takes one form off one of the user's own shelves. */
    class RemoveFormFromUserShelf(private val userId: String, private val slug: Shelf.Slug, private val formId: String) :
        DragonstoneRequest<com.garvira.android.network.models.RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<com.garvira.android.network.models.RawResponse> =
            client.removeFormsFromShelf(userId, slug.value, arrayOf(formId))

        /**
         * Both overloads dispatch the same Success, so a removal is handled alike whether or not
         * the answer has a body.
         */
        override fun onSuccess(result: com.garvira.android.network.models.RawResponse, headers: Headers) {
            dispatch(Success(userId, slug, formId))
        }

        override fun onSuccess(headers: Headers) {
            dispatch(Success(userId, slug, formId))
        }

        data class Success(val userId: String, val slug: Shelf.Slug, val formId: String) : Action
    }

    /** Takes one form off a custom shelf. */
    class RemoveFormFromShelf(private val shelfId: String, private val formId: String) :
        DragonstoneRequest<com.garvira.android.network.models.RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<com.garvira.android.network.models.RawResponse> =
            client.removeShelfForms(shelfId, arrayOf(formId))

        /**
         * As in RemoveFormFromUserShelf, the answer with and without a body leads to the same
         * Success.
         */
        override fun onSuccess(result: com.garvira.android.network.models.RawResponse, headers: Headers) {
            dispatch(Success(shelfId, formId))
        }

        override fun onSuccess(headers: Headers) {
            dispatch(Success(shelfId, formId))
        }

        data class Success(val shelfId: String, val formId: String) : Action
    }
}
