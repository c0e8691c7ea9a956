/*
 * Sets an Accept-Language header from the default locale on each outgoing request, reading the
 * locale per request so a change applies to the next call.
 */
package app.net.interceptors

import com.garvira.android.extensions.toAcceptLanguage
import okhttp3.Interceptor
import okhttp3.Response
import java.util.Locale

/**
 * Adds a 'Accept-Language' header based on current system locale.
 */
class LocaleHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val requestBuilder = originalRequest.newBuilder()
        val acceptLanguage = Locale.getDefault().toAcceptLanguage()
        // header() replaces any Accept-Language already set.
        val request = requestBuilder.header("Accept-Language", acceptLanguage).build()

        return chain.proceed(request)
    }
}
