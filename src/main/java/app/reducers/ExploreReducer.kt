package app.reducers

import com.garvira.android.extensions.overwriteAt
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ExploreState
import tw.geothings.rekotlin.Action

/**
 * Store pages are kept by store id, a resolved slug or home store by its id; a school's library is kept as a store page and as that
 * school's store. A page of a store's footer forms is placed at its offset ("" where a page is
 * missing), a total given replacing the one held. A sidebar section opens or closes by its index.
 * The footer's order falls back to the first one when none is given.
 */
fun exploreReducer(action: Action, state: AppState): ExploreState {
    val explore = state.explore
    return when (action) {
        is ExploreAction.FetchBookstore.Success -> explore.copy(stores = explore.stores + (action.storeId to action.bookstore))
        is ExploreAction.ResolveStore.HomeStoreSuccess -> explore.copy(homeStoreId = action.storeId)
        is ExploreAction.ResolveStore.SlugStoreSuccess -> explore.copy(
            stores = explore.stores + (action.bookstore.id to action.bookstore),
            storeIdsBySlug = explore.storeIdsBySlug + (action.storeSlug to action.bookstore.id),
        )
        is SchoolRequests.FetchLibrary.Success -> explore.copy(
            stores = explore.stores + (action.library.id to action.library),
            schoolStoreIds = explore.schoolStoreIds + (action.schoolId to action.library.id),
        )
        is ExploreAction.FetchBookstoreFooterForms.Success -> explore.copy(
            storeFooterFormIdsMap = explore.storeFooterFormIdsMap +
                (action.storeId to explore.storeFooterFormIdsMap[action.storeId].overwriteAt(action.formIds, action.offset, "")),
            storeTotalFooterFormCountMap = action.totalCount?.let { explore.storeTotalFooterFormCountMap + (action.storeId to it) }
                ?: explore.storeTotalFooterFormCountMap,
        )
        is ExploreAction.ExpandOrCollapseSidebarSection -> {
            val open = explore.expandedSidebarSections[action.storeId].orEmpty() - action.index
            explore.copy(expandedSidebarSections = explore.expandedSidebarSections +
                (action.storeId to if (action.expand) open + action.index else open))
        }
        is ExploreAction.SetSortingOrder -> explore.copy(
            storeFooterSortingOrder = action.sortingOrder ?: ExploreAction.SetSortingOrder.SortingOrder.values().first()
        )
        else -> explore
    }
}
