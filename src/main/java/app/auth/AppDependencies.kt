package app.auth

import app.middleware.AudioBookPlayerMiddleware
import app.middleware.AudioMiddleware
import app.middleware.DictionaryMiddleware
import app.middleware.OfflineMiddleware
import app.middleware.ReaderMiddleware
import app.middleware.SuMiddleware
import app.middleware.appMiddleware
import app.middleware.authMiddleware
import com.garvira.android.app.MainApplication
import com.garvira.android.flux.states.AppState
import services.ImageLoader
import services.MemoryManager
import speech.SpeechEngine

/**
 * The middlewares are listed in the order they are applied, so moving an entry changes which one
 * sees an action first.
 */
val middlewares: List<((tw.geothings.rekotlin.Action) -> Unit, () -> AppState) -> ((tw.geothings.rekotlin.Action) -> Unit) -> (tw.geothings.rekotlin.Action) -> Unit> =
    listOf(
        appMiddleware,
        StatePersistence.middleware,
        authMiddleware,
        DictionaryMiddleware.dictionaryMiddleware,
        ReaderMiddleware.middleware,
        AudioMiddleware.audioMiddleware,
        FeedbackController.middleware,
        SuMiddleware.middleware,
        OfflineMiddleware.middleware,
        AudioBookPlayerMiddleware.audioBookPlayerMiddleware
    )

/**
 * Throws IllegalStateException without a message while MainApplication.app.imageLoader is
 * null.
 */
fun requireUserSession(): ImageLoader {
    return MainApplication.app.imageLoader ?: throw IllegalStateException()
}

fun requireReadingSettings(): MemoryManager {
    return MainApplication.app.memoryManager ?: throw IllegalStateException()
}

/**
 * Reads sessionTracker and throws IllegalStateException when it is null.
 */
fun requireDownloadManager(): SpeechEngine {
    return MainApplication.app.sessionTracker ?: throw IllegalStateException()
}
