/*
 * Maps app state to its auth id, which may be null.
 */
package com.garvira.android.tabbar

import com.garvira.android.flux.states.AppState

internal object BooksAuthIdSelector : (AppState) -> String? {
  override fun invoke(appState: AppState): String? = appState.auth.id
}
