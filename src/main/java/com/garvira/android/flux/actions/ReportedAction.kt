package com.garvira.android.flux.actions

import com.garvira.android.flux.states.AppState
import app.analytics.Action as AnalyticsEvent

/** An action that app.middleware's appMiddleware reports to analytics: the event for [state], or none. */
interface ReportedAction {
    fun analyticsEvent(state: AppState): AnalyticsEvent?
}
