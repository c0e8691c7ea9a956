/*
 * Selects the auth sub-state from the app state, so the main screen can rebuild its navigation
 * when the signed-in user changes.
 */
package com.garvira.android.tabbar

import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState

internal class AuthStateSelector : (AppState) -> AuthState {
  companion object {
    val instance = AuthStateSelector()
  }

  override fun invoke(state: AppState): AuthState {
    return state.auth
  }
}
