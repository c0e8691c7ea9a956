/*
 * Sends an analytics event for a reading context through the activity's event reporter. It sends
 * nothing when built as silent or when the context is null, and it uses the event name and state
 * fixed at construction.
 */
package com.garvira.android.features.reader.activities

import analytics.FluxActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext

class ContextReporter(private val isSilent: Boolean, private val activity: ReaderActivity, private val eventName: String, private val state: AppState) {

    fun report(context: ReadingContext?) {
        if (!isSilent && context != null) {
            activity.eventReporter.trackEvent(
                FluxActions.MapAction.factory(
                    eventName,
                    context,
                    state
                )
            )
        }
    }
}
