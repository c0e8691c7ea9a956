package app.reducers

import com.garvira.android.flux.actions.ShelvesAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ShelvesState
import tw.geothings.rekotlin.Action

/** The order chosen for a shelf's forms is kept by the shelf's key. */
fun shelvesReducer(action: Action, state: AppState): ShelvesState {
    val shelves = state.shelves
    return when (action) {
        is ShelvesAction.SetShelfFilter -> shelves.copy(sortingShelfParams = shelves.sortingShelfParams + (action.shelfKey to action.sort))
        else -> shelves
    }
}
