/*
 * Resolves an AnalyticsTracker from Koin with the given qualifier at construction, which
 * suMiddleware re-enables on logout.
 */
package app.middleware

import app.analytics.AnalyticsTracker
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.Qualifier

class LogoutSessionHolder
constructor(qualifier: Qualifier?) : KoinComponent {
  val value: AnalyticsTracker =
    get(qualifier = qualifier)
}
