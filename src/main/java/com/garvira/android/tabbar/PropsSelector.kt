/*
 * Maps the app state to the main screen's Props through Props.fromState, so the daily-goal dialog
 * logic receives one flattened value.
 */
package com.garvira.android.tabbar

import com.garvira.android.flux.states.AppState

internal class PropsSelector : (AppState) -> TabbarMainActivity.Props {
  companion object {
    val instance = PropsSelector()
  }

  override fun invoke(state: AppState): TabbarMainActivity.Props {
    return TabbarMainActivity.Props.fromState(state)
  }
}
