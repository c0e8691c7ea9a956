package app.http.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber
import java.io.IOException

/**
 * Logs each request's method and URL, then its status and duration, or its failure. Debug builds
 * plant Timber's tree, so release builds log nothing.
 */
class LoggingInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val startNs = System.nanoTime()
        Timber.d("--> %s %s", request.method(), request.url())
        val response = try {
            chain.proceed(request)
        } catch (e: IOException) {
            Timber.d(e, "<-- failed %s %s", request.method(), request.url())
            throw e
        }
        Timber.d("<-- %d %s (%d ms)", response.code(), request.url(), (System.nanoTime() - startNs) / 1_000_000)
        return response
    }
}
