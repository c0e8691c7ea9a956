/*
 * Selects from the app state whether the audiobook player is active, which drives the main
 * screen's mini player visibility.
 */
package com.garvira.android.tabbar

import com.garvira.android.flux.states.AppState

internal class AudioPlayingSelector : (AppState) -> Boolean {
  companion object {
    val instance = AudioPlayingSelector()
  }

  override fun invoke(state: AppState): Boolean {
    return state.audioBookPlayer.isActive
  }
}
