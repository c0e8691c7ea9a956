package app.middleware

import app.analytics.AnalyticsTracker
import org.koin.core.component.KoinComponent

// Looks up the tracker from the dependency container when created.
internal class ReportedActionAnalyticsProvider(qualifier: org.koin.core.qualifier.Qualifier?) : KoinComponent {
    /**
     * The tracker is resolved once per instance, and the middleware creates a new instance for
     * each reported event.
     */
    val tracker: AnalyticsTracker = getKoin().get(AnalyticsTracker::class, qualifier, null)
}
