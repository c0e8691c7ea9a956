/*
 * Same mapping as BooksAuthIdSelector: app state to its nullable auth id.
 */
package com.garvira.android.tabbar

import com.garvira.android.flux.states.AppState

internal object StatsAuthIdSelector : (AppState) -> String? {
  override fun invoke(appState: AppState) = appState.auth.id
}
