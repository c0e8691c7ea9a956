package com.garvira.android.features.reader.activities

import com.garvira.android.features.reader.views.SelectionActionsView
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderSelection

/** The reader's current text selection and the props of the actions bar shown for it. */
data class SentenceSelection(
    val selection: ReaderSelection?,
    val actions: SelectionActionsView.Props,
) {
    companion object {
        fun select(state: AppState): SentenceSelection =
            SentenceSelection(state.reader.selection, SelectionActionsView.Props.fromState(state))
    }
}
