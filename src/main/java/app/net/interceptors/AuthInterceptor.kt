package app.net.interceptors

import app.auth.AppConfig
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import retrofit2.Invocation

/**
 * An interceptor that adds the "Authorization" header.
 */
class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val request = if (hasIgnoreAnnotation(originalRequest)) {
            // Skip adding the "Authorization" header for methods annotated with NoAuth.
            originalRequest
        } else {
            // The token is read on every request, so a login or logout applies to the next call.
            val token = AppConfig.authToken
            // With a null or empty token, the request goes out with no Authorization header rather
            // than an empty bearer.
            if (token.isNullOrEmpty()) {
                originalRequest
            } else {
                originalRequest.newBuilder()
                        .header("Authorization", "Bearer $token")
                        .build()
            }
        }

        return chain.proceed(request)
    }

    private fun hasIgnoreAnnotation(request: Request): Boolean {
        // Retrofit sets this tag. Requests built outside Retrofit have none, so they are never
        // skipped.
        val invocation = request.tag(Invocation::class.java)
        val method = invocation?.method()
        val ignoreNoAuthAnnotation = method?.getAnnotation(NoAuth::class.java)
        return ignoreNoAuthAnnotation != null
    }

    /**
     * Annotation for the method that will skip "Authorization" header adding.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @Target(AnnotationTarget.FUNCTION)
    annotation class NoAuth
}
