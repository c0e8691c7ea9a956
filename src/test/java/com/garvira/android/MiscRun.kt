package com.garvira.android

import android.os.Looper
import androidx.startup.InitializationProvider
import app.auth.IdlingTracker
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.junit.rules.ExternalResource
import stubserver.GarviraServer

/**
 * Ends a test of this group: lets the app's requests in flight finish (they count on the app's
 * idling tracker, which the next test's app replaces), then stops the server; MainApplication.onTerminate
 * stops the app's Koin.
 */
object MiscRun {
    /**
     * The set-up the tests share, as a rule: the stand-in server, the audiobook service's binding
     * (when [bindAudio]) and the providers (when [providers]) before each test; [stop] after it.
     */
    class App(
        private val bindAudio: Boolean = true,
        private val providers: Boolean = true,
        private val stop: (GarviraServer) -> Unit = ::finish,
    ) : ExternalResource() {
        lateinit var server: GarviraServer

        override fun before() {
            server = AppRun.startServer()
            try {
                if (bindAudio) AppRun.bindAudioBookService()
                if (providers) startProviders()
            } catch (e: Throwable) {
                after()
                throw e
            }
        }

        override fun after() = stop(server)
    }

    fun finish(server: GarviraServer?) {
        try {
            GlobalContext.getOrNull()?.get<IdlingTracker>(named("appIdlingResource"))?.let { tracker ->
                runCatching { AppRun.waitFor(5_000) { tracker.isIdleNow } }
            }
        } finally {
            server?.stop()
        }
    }

    /**
     * What the phone's system does at the process's start that Robolectric leaves out: it creates the
     * provider the manifest declares for WorkManager's start.
     */
    fun startProviders() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.garvira.android.androidx-startup")
    }

    /** AppRun.waitFor while the phone's clock runs on (debounced typing, delayed posts), printing what [activity] shows when it times out. */
    fun waitShowing(activity: android.app.Activity, timeoutMs: Long = 30_000, condition: () -> Boolean) = try {
        AppRun.waitFor(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }
    } catch (e: IllegalStateException) {
        println("== shown by ${activity.javaClass.simpleName}: ${AppRun.texts(activity)}")
        throw e
    }
}
