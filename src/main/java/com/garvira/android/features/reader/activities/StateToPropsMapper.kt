/*
 * Function object that maps an AppState to FetchBookProps by delegating entirely to
 * FetchBookProps.fromState.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.states.AppState

object StateToPropsMapper : (AppState) -> FetchBookProps {

    override fun invoke(appState: AppState): FetchBookProps {
        val props = FetchBookProps.fromState(appState)
        return props
    }
}
