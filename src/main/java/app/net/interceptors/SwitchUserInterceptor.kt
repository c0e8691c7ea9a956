/*
 * Adds a switch-user header carrying the store's auth suId to each request while one is set;
 * otherwise sends the request unchanged.
 */
package app.net.interceptors

import app.auth.AppComponent
import okhttp3.Interceptor
import okhttp3.Response

class SwitchUserInterceptor : Interceptor, AppComponent {

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val request = store.state.auth.suId?.let {
            originalRequest.newBuilder().addHeader("X-Garvira-Switch-User", it).build()
        } ?: originalRequest

        return chain.proceed(request)
    }
}
