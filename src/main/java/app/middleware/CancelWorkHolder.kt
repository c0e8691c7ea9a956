/*
 * Resolves a WorkManager from Koin with the given qualifier, where null means the default binding,
 * on every construction.
 */
package app.middleware

import androidx.work.WorkManager
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.Qualifier

class CancelWorkHolder
constructor(qualifier: Qualifier?) : KoinComponent {
  val value: WorkManager =
    get(qualifier = qualifier)
}
