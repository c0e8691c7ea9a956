package com.garvira.android.flux.states

import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.models.Bookstore

/**
 * The bookstore: its pages by store id, store ids by slug, the home store and each school's
 * store; for each store the sidebar sections opened (their indices) and the forms of its footer
 * list (ids, "" where a page is missing) with their total, sorted by [storeFooterSortingOrder].
 */
data class ExploreState(
    val stores: Map<String, Bookstore> = emptyMap(),
    val storeIdsBySlug: Map<String, String> = emptyMap(),
    val homeStoreId: String? = null,
    val schoolStoreIds: Map<String, String> = emptyMap(),
    val expandedSidebarSections: Map<String, List<Int>> = emptyMap(),
    val storeFooterFormIdsMap: Map<String, List<String>> = emptyMap(),
    val storeTotalFooterFormCountMap: Map<String, Int> = emptyMap(),
    val storeFooterSortingOrder: ExploreAction.SetSortingOrder.SortingOrder = ExploreAction.SetSortingOrder.SortingOrder.values().first(),
)
