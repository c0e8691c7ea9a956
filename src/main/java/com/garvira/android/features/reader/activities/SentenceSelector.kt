/*
 * Wraps SentenceSelection.select as a function of AppState, with one shared instance in SELECTOR.
 */
package com.garvira.android.features.reader.activities

import com.garvira.android.flux.states.AppState

internal class SentenceSelector : (AppState) -> SentenceSelection {

    companion object {
        val SELECTOR = SentenceSelector()
    }

    override fun invoke(state: AppState): SentenceSelection {
        return SentenceSelection.select(state)
    }
}
