package app.reducers

import com.garvira.android.flux.states.AppState
import tw.geothings.rekotlin.Action

/** The store's reducer: each slice of the state from its own reducer. */
fun appReducer(action: Action, state: AppState): AppState = state.copy(
    auth = authReducer(action, state),
    ui = uiReducer(action, state),
    preferences = reducePreferences(action, state),
)
