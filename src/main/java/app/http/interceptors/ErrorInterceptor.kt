package app.http.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/**
 * Logs an unsuccessful answer with the start of its error body. The response itself goes on
 * unchanged: the requests read the status and the error body themselves
 * (DragonstoneRequest, ApiException.fromResponse).
 */
class ErrorInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) {
            // peekBody copies the body, so the caller can still read all of it.
            Timber.w("HTTP %d for %s: %s", response.code(), response.request().url(), response.peekBody(MAX_LOGGED_BYTES).string())
        }
        return response
    }

    companion object {
        private const val MAX_LOGGED_BYTES = 1024L
    }
}
