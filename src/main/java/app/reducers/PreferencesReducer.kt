/*
 * Sets the two dialog-visibility flags in PreferencesState from their setter actions and restores
 * defaults on AuthActions.Logout.
 */
package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.PreferencesActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PreferencesState
import tw.geothings.rekotlin.Action

fun reducePreferences(action: Action, state: AppState): PreferencesState {
    var preferencesState = state.preferences

    // when is used as a statement, so unmatched actions need no else branch and simply return the
    // original state.
    when (action) {
        is PreferencesActions.SetCanShowDailyGoalSuccessDialog -> {
            preferencesState = preferencesState.copy(canShowDailyGoalSuccessDialog = action.canShow)
        }
        is PreferencesActions.SetCanShowReadAloudDiscoverDialog -> {
            preferencesState = preferencesState.copy(canShowReadAloudDiscoverDialog = action.canShow)
        }
        is AuthActions.Logout -> {
            preferencesState = PreferencesState()
        }
    }

    return preferencesState
}
