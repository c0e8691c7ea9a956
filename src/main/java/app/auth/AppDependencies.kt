package app.auth

import androidx.lifecycle.LifecycleOwner
import app.middleware.appMiddleware
import app.middleware.audioBookPlayerMiddleware
import app.middleware.audioMiddleware
import app.middleware.authMiddleware
import app.middleware.dictionaryMiddleware
import app.middleware.offlineMiddleware
import app.middleware.readerMiddleware
import app.middleware.suMiddleware
import com.garvira.android.app.MainApplication
import com.garvira.android.flux.states.AppState
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import session.SessionTracker

/**
 * The middlewares are listed in the order they are applied, so moving an entry changes which one
 * sees an action first.
 */
val middlewares: List<((tw.geothings.rekotlin.Action) -> Unit, () -> AppState) -> ((tw.geothings.rekotlin.Action) -> Unit) -> (tw.geothings.rekotlin.Action) -> Unit> =
    listOf(
        appMiddleware,
        StatePersistence.middleware,
        authMiddleware,
        dictionaryMiddleware,
        readerMiddleware,
        audioMiddleware,
        FeedbackController.middleware,
        suMiddleware,
        offlineMiddleware,
        audioBookPlayerMiddleware
    )

/** What the running app holds: MainApplication's Picasso, its memory cache and the speech engine. */
object AppDependencies {
    /**
     * The Picasso instance. Throws IllegalStateException without a message while
     * MainApplication.app.imageLoader is null.
     */
    fun requireUserSession(): Picasso {
        return MainApplication.app.imageLoader ?: throw IllegalStateException()
    }

    fun imageLoader(): Picasso = requireUserSession()

    fun requireImageLoader(): Picasso = requireUserSession()

    /** Picasso's memory cache. */
    fun requireReadingSettings(): LruCache {
        return MainApplication.app.memoryManager ?: throw IllegalStateException()
    }

    /**
     * Reads sessionTracker, the speech engine, and throws IllegalStateException when it is null.
     */
    fun requireDownloadManager(): SessionTracker {
        return MainApplication.app.sessionTracker ?: throw IllegalStateException()
    }

    fun requireSpeechEngine(): SessionTracker = requireDownloadManager()

    /** Keeps the launcher's shortcuts to the last forms read up to date while [owner] lives. */
    fun observe(owner: LifecycleOwner) = FormShortcuts.observeStore(owner)
}
