package app.http.interceptors

import app.api.ExponentialBackoffDelay
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException
import java.io.InterruptedIOException

/**
 * Retries a GET or HEAD request that failed in transit, at most [MAX_RETRIES] times, waiting
 * 100 ms and then 150 ms (ExponentialBackoffDelay). Other methods may already have reached the
 * server, so they are sent once. Timeouts and cancelled calls are not retried.
 */
class RetryInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.method() != "GET" && request.method() != "HEAD") {
            return chain.proceed(request)
        }
        var backoff = ExponentialBackoffDelay(100, 1000)
        var retries = 0
        while (true) {
            try {
                return chain.proceed(request)
            } catch (e: IOException) {
                if (e is InterruptedIOException || chain.call().isCanceled || retries++ >= MAX_RETRIES) {
                    throw e
                }
                Thread.sleep(backoff.delayMs)
                backoff = backoff.next()
            }
        }
    }

    companion object {
        private const val MAX_RETRIES = 2
    }
}
