package com.garvira.android.flux.requests

import android.content.Context
import app.api.GarviraApiService
import app.resources.StringIds
import com.garvira.android.extensions.xGarviraCount
import com.garvira.android.models.Bookstore
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.models.BookstoreRoot
import com.garvira.android.models.BookstoreTarget
import okhttp3.Headers
import retrofit2.Call
import tw.geothings.rekotlin.Action

/** The store pages: their fetches and what the user does on them. */
object ExploreAction {

    class FetchBookstore(private val storeId: String) : DragonstoneRequest<Bookstore>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Bookstore> =
            client.getStore(storeId)

        override fun onSuccess(result: Bookstore, headers: Headers) {
            dispatch(Success(storeId, result))
        }

        data class Success(val storeId: String, val bookstore: Bookstore) : Action
    }

    /** Finds the home store's id (no ref given), or the store of a slug. */
    class ResolveStore(private val storeRef: StoreRef?) : DragonstoneRequest<Any>() {
        @Suppress("UNCHECKED_CAST")
        override fun buildRequestCall(client: GarviraApiService): Call<Any>? = when (storeRef) {
            null -> client.getStoreRoot() as Call<Any>
            is StoreRef.Slug -> client.lookupStoreBySlug(storeRef.storeSlug) as Call<Any>
            is StoreRef.Id -> null
        }

        override fun onSuccess(result: Any, headers: Headers) {
            when (result) {
                is BookstoreRoot -> dispatch(HomeStoreSuccess(result.homeStoreId))
                is Bookstore -> dispatch(SlugStoreSuccess((storeRef as StoreRef.Slug).storeSlug, result))
            }
        }

        data class HomeStoreSuccess(val storeId: String) : Action
        data class SlugStoreSuccess(val storeSlug: String, val bookstore: Bookstore) : Action
    }

    /** A page of the ids of the forms listed under a store's footer, in the chosen order. */
    class FetchBookstoreFooterForms(
        private val storeId: String,
        private val offset: Int = 0,
        private val limit: Int = 20,
    ) : DragonstoneRequest<List<String>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<String>> {
            val order = state.explore.storeFooterSortingOrder
            return client.getStoreFooterForms(storeId, offset, limit, order.key)
        }

        override fun onSuccess(result: List<String>, headers: Headers) {
            dispatch(Success(storeId, result, offset, headers.xGarviraCount()))
            dispatch(PopulateBookstoreFooterForms(result))
        }

        data class Success(val storeId: String, val formIds: List<String>, val offset: Int, val totalCount: Int?) : Action
    }

    /** Asks for the forms of these ids, so the footer can show them. */
    data class PopulateBookstoreFooterForms(val formIds: List<String>) : Action

    /** Opens what a store item points to. */
    data class NavigateToTarget(val target: BookstoreTarget, val context: Context) : Action

    data class ExpandOrCollapseSidebarSection(val storeId: String, val index: Int, val expand: Boolean) : Action

    /** Sets the order of the footer's forms; null goes back to the default order. */
    data class SetSortingOrder(val sortingOrder: SortingOrder?) : Action {
        /** key is the value of the API's sort parameter. */
        enum class SortingOrder(val key: String, val titleResId: Int) {
            POPULARITY("-popularity", StringIds.storeSortPopularity),
            NEWEST("-published", StringIds.storeSortNewest),
            TITLE("title", StringIds.storeSortTitle),
        }
    }
}
