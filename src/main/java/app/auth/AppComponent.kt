/*
 * Lets any implementer reach shared app services through Koin: each getter looks up its declared
 * type in the Koin container on every read and caches nothing, so each type must be defined in a
 * loaded module before it is first read.
 */
package app.auth

import androidx.work.WorkManager
import app.analytics.AnalyticsTracker
import app.api.GarviraApiService
import asset.AssetsClient
import com.garvira.android.flux.states.AppState
import org.koin.core.component.KoinComponent
import org.koin.core.qualifier.named
import tw.geothings.rekotlin.StoreType

interface AppComponent : KoinComponent {
    val googleSignInProxy: SignInProxy
        get() = getKoin().get()

    val store: StoreType<AppState>
        get() = getKoin().get()

    val eventReporter: AnalyticsTracker
        get() = getKoin().get()

    val onboarding: Logger
        get() = getKoin().get()

    val repository: AssetsClient
        get() = getKoin().get()

    val workManager: WorkManager
        get() = getKoin().get()

    val apiService: GarviraApiService
        get() = getKoin().get()

    /**
     * Matches only the definition registered under this name.
     */
    val appIdlingResource: IdlingTracker
        get() = getKoin().get(named("appIdlingResource"))
}
