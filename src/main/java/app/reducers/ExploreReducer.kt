package app.reducers

import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ExploreState
import tw.geothings.rekotlin.Action

/** A school's library is kept as a store page, and as that school's store. */
fun exploreReducer(action: Action, state: AppState): ExploreState {
    val explore = state.explore
    return when (action) {
        is SchoolRequests.FetchLibrary.Success -> explore.copy(
            stores = explore.stores + (action.library.id to action.library),
            schoolStoreIds = explore.schoolStoreIds + (action.schoolId to action.library.id),
        )
        else -> explore
    }
}
