/*
 * Resolves an IdlingTracker from Koin with the given qualifier at construction; the lookup repeats
 * for each new instance.
 */
package app.middleware

import app.auth.IdlingTracker
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.Qualifier

class IdlingDecrementHolder
constructor(qualifier: Qualifier?) : KoinComponent {
  val value: IdlingTracker =
    get(qualifier = qualifier)
}
