package app.middleware

import app.analytics.AnalyticsTracker
import le.c_2

// Looks up the tracker from the dependency container when created.
internal class ReportedActionAnalyticsProvider(qualifier: te.a_2?) : c_2 {
    /**
     * The tracker is resolved once per instance, and the middleware creates a new instance for
     * each reported event.
     */
    val tracker: AnalyticsTracker = getKoin().b().d(AnalyticsTracker::class, qualifier, null)
}
