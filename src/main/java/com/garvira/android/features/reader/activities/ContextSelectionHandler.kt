/*
 * When a reading context is picked in the selector fragment, this first tracks an analytics event
 * built from the event name, the context and the stored state. It then dispatches
 * SetReadingContext to the fragment's store, so the event is always recorded before the state
 * changes.
 */
package com.garvira.android.features.reader.activities

import analytics.FluxActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.ReadingContextSelectorFragment

class ContextSelectionHandler(private val fragment: ReadingContextSelectorFragment, private val eventName: String, private val state: AppState) {

    fun selectContext(readingContext: ReadingContext) {
        fragment.eventReporter.trackEvent(
            FluxActions.MapAction.factory(
                eventName,
                readingContext,
                state
            )
        )
        fragment.store.dispatch(ReaderActions.SetReadingContext(readingContext))
    }
}
