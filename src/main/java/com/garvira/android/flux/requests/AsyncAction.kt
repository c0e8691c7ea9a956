/*
 * Provides a base for store actions that also do suspending work. The store dispatches the action,
 * start launches run in a coroutine, and the outcome goes into a CompletableDeferred that
 * awaitCompletion reads. run returns a Result holding either a value or a wrapped Failure, and
 * getOrThrow rethrows that failure's exception to whoever is awaiting. If run throws instead, the
 * exception completes the deferred exceptionally and is rethrown inside the coroutine. Each
 * instance owns one deferred, so only its first outcome is kept.
 */
package com.garvira.android.flux.requests

import app.analytics.AnalyticsTracker
import com.garvira.android.flux.states.AppState
import tw.geothings.rekotlin.Action
import org.koin.core.component.KoinComponent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlin.coroutines.EmptyCoroutineContext

abstract class AsyncAction<T> : Action, KoinComponent {
    // Holds either a success value or a wrapped Failure.
    data class Result<out T>(private val value: Any?) {
        /**
         * For a failure this throws the wrapped exception. Otherwise the raw value is cast to T
         * without a check.
         */
        fun getOrThrow(): T {
            if (value is Failure) {
                throw value.exception
            }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

        override fun toString(): String =
            if (value is Failure) value.toString() else "Success($value)"

        companion object {
            fun <T> success(value: T): Result<T> =
                Result(value)

            fun <T> failure(exception: Throwable): Result<T> =
                Result(Failure(exception))
        }

        /**
         * Being private, a Failure can only be made through failure(), so no success value can be
         * mistaken for one.
         */
        private data class Failure(val exception: Throwable)
    }

    private val resultDeferred = CompletableDeferred<Result<T>>()
    /**
     * This is a global scope on the main dispatcher. Its coroutines are bound to no lifecycle and
     * run on the main thread unless run switches context.
     */
    private val _coroutineScope = GlobalScope + Dispatchers.Main

    /**
     * Defaults to the concrete subclass's simple name. A subclass that returns null leaves the
     * coroutine unnamed.
     */
    protected open val coroutineName: String?
        get() = this::class.java.simpleName

    protected open val coroutineScope: CoroutineScope
        get() = _coroutineScope

    protected abstract suspend fun run(
        dispatch: (Action) -> Unit,
        state: AppState,
    ): Result<T>

    fun start(dispatch: (Action) -> Unit, state: AppState) {
        val name = coroutineName
        val context =
            if (name != null) EmptyCoroutineContext + CoroutineName(name) else EmptyCoroutineContext
        coroutineScope.launch(context) {
            try {
                resultDeferred.complete(run(dispatch, state))
            } catch (e: Throwable) {
                resultDeferred.completeExceptionally(e)
                // Waiting callers are released first, then the exception still reaches the scope.
                throw e
            }
        }
    }

    suspend fun awaitCompletion(): T =
        resultDeferred.await().getOrThrow()

    /**
     * On the JVM, kotlinx's CancellationException aliases this class, so coroutine cancellation is
     * the one error ruled out from retry by default.
     */
    open fun canRetry(error: Throwable): Boolean =
        error !is CancellationException

    /**
     * Looked up in Koin on every read, not cached.
     */
    protected val eventReporter: AnalyticsTracker
        get() = getKoin().get()
}
