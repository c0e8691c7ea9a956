/*
 * Fragment counterpart of ContextReporter: it tracks an analytics event through the selector
 * fragment's reporter. Nothing is sent when the reporter is silent or the context is null, and the
 * name and state are fixed at construction.
 */
package com.garvira.android.features.reader.activities

import analytics.FluxActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.ReadingContextSelectorFragment

class FragmentContextReporter(private val isSilent: Boolean, private val fragment: ReadingContextSelectorFragment, private val eventName: String, private val state: AppState) {

    fun report(context: ReadingContext?) {
        if (!isSilent && context != null) {
            fragment.eventReporter.trackEvent(
                FluxActions.MapAction.factory(
                    eventName,
                    context,
                    state
                )
            )
        }
    }
}
