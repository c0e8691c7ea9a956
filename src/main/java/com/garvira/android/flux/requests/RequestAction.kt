/*
 * Runs a Retrofit call as an async action and routes its outcome to hooks that subclasses
 * override. run stores dispatch and state, builds the call, awaits it, and passes the response to
 * onResponse, which calls one of the onSuccess overloads or the failure path. Failures go through
 * onFailureInternal: it reports the error unless an Unreported annotation on the subclass lists
 * its HTTP code, then calls onFailure. An idling tracker is incremented for the whole run and
 * decremented in finally. dispatch, state and call are lateinit, so hooks may read them only after
 * run has set them.
 */
package com.garvira.android.flux.requests

import androidx.annotation.CallSuper
import com.garvira.android.extensions.enqueueSuspending
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.flux.states.AppState
import tw.geothings.rekotlin.Action
import app.auth.IdlingTracker
import java.util.concurrent.CancellationException
import okhttp3.Headers
import org.koin.core.qualifier.named
import retrofit2.Call
import retrofit2.Response

abstract class RequestAction<T> : AsyncAction<T>() {

  /**
   * Listed codes suppress reporting only for HttpException failures; every other error is still
   * reported.
   */
  @Target(AnnotationTarget.CLASS)
  annotation class Unreported(vararg val httpCodes: Int)

  protected lateinit var state: AppState
    private set
  protected lateinit var dispatch: (Action) -> Unit
    private set
  protected lateinit var call: Call<T>
    private set

  var responseHeaders: Headers? = null
    private set

  // The app's tracker, looked up once per run (below): a run that outlives the Koin it started in
  // decrements the tracker it incremented, not a later one.
  private val appIdlingResource: IdlingTracker
    get() = getKoin().get<IdlingTracker>(named("appIdlingResource"))

  protected open fun onSuccess(result: T, headers: Headers) = Unit

  /**
   * Called for a successful response with a null body. By default this becomes a reported failure
   * passed to onFailure, yet onResponse still returns Result(body) with that null body.
   */
  protected open fun onSuccess(headers: Headers) {
    onFailureInternal(IllegalStateException("response body is null"))
  }

  protected open fun onFailure(error: Throwable) = Unit

  private fun onFailureInternal(error: Throwable) {
    if (shouldReportFailure(error)) {
      reportFailure(error)
    }
    onFailure(error)
  }

  private fun shouldReportFailure(error: Throwable): Boolean {
    // Any non-HTTP error returns true at once. With @Unreported(404, 409), a 404 HttpException
    // matches, so none is false and nothing is reported.
    val code = (error as? retrofit2.HttpException)?.code() ?: return true
    return this::class.java.annotations
        .filterIsInstance<Unreported>()
        .none { unreported -> code in unreported.httpCodes }
  }

  protected open fun buildUnsuccessfulError(response: Response<T>): Throwable =
      retrofit2.HttpException(response)

  protected abstract fun buildRequestCall(): Call<T>?

  final override suspend fun run(
      dispatch: (Action) -> Unit,
      state: AppState
  ): Result<T> {
    val appIdlingResource = appIdlingResource
    try {
      appIdlingResource.increment()
      this.dispatch = dispatch
      this.state = state
      // When no call is built, run returns Result(null) without a request; finally still balances
      // the increment.
      call = buildRequestCall() ?: return Result(null)
      return onResponse(try {
        call.enqueueSuspending().await()
      } catch (e: CancellationException) {
        // Cancellation is returned as a failure without being reported
        return Result.failure(e)
      } catch (e: Throwable) {
        // Other exceptions from the await are reported, passed to onFailure, and returned as
        // failure without reaching onResponse.
        onFailureInternal(e)
        return Result.failure(e)
      })
    } finally {
      appIdlingResource.decrement()
    }
  }

  @CallSuper
  protected open fun onResponse(response: Response<T>): Result<T> {
    // Set before the success check, so headers are kept for unsuccessful responses as well.
    responseHeaders = response.headers()
    val body = response.body()
    return if (!response.isSuccessful) {
      val error = buildUnsuccessfulError(response)
      onFailureInternal(error)
      Result.failure(error)
    } else {
      val headers = response.headers()
      if (body == null) {
        onSuccess(headers)
      } else {
        onSuccess(body, headers)
      }
      Result(body)
    }
  }

  override fun canRetry(error: Throwable): Boolean {
    if (error is retrofit2.HttpException) {
      // Client errors are never retried, e.g. 404 gives false, while 503 falls through to the
      // parent's rule.
      if (error.code() in 400..499) {
        return false
      }
    }
    return super.canRetry(error)
  }

  /**
   * Reads call, which is set before any path that reaches here.
   */
  protected open fun reportFailure(error: Throwable) {
    val attributes = mapOf(
      "url" to call.request().url().toString(),
      "method" to call.request().method())
    if (error is retrofit2.HttpException) {
      eventReporter.logError(
          "http error ${error.code() / 100}xx",
          metadata = attributes + ("statusCode" to error.code().toString()))
    } else if (!error.isTransientNetworkError) {
      eventReporter.logError("request error", error, metadata = attributes)
    }
  }
}
