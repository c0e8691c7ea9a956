package app.http.interceptors

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The API's answers depend on the signed-in user and change with every write, so a request goes
 * out asking caches on the way for a fresh answer, unless it sets its own Cache-Control.
 */
class CacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (request.header("Cache-Control") != null) {
            return chain.proceed(request)
        }
        return chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_NETWORK).build())
    }
}
