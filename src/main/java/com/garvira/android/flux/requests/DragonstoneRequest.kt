/*
 * Base for API requests that gets the app store and API client from Koin, lets subclasses build
 * the Retrofit call, and reacts to server responses before the parent's normal handling.
 * buildRequestCall records the current auth token and then hands the client to the subclass.
 * onResponse checks status codes and the deprecation header, and dispatches update, subscription
 * or logout actions. reportFailure logs API errors together with request details.
 */
package com.garvira.android.flux.requests

import com.garvira.android.extensions.xGarviraDeprecated
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import tw.geothings.rekotlin.StoreType
import app.api.ApiException
import app.api.GarviraApiService
import app.analytics.AnalyticsTracker
import retrofit2.Call
import retrofit2.Response

abstract class DragonstoneRequest<T> : RequestAction<T>() {
    private var initialAuthToken: String? = null
    private fun getCurrentAuthToken(): String? {
        @Suppress("UNCHECKED_CAST")
        return (DragonstoneRequestSpecialKoin(null).value as StoreType<AppState>).state.auth.token
    }

    final override fun buildRequestCall(): Call<T>? {
        // Snapshot the token before building the call so a later 403 can be matched against the
        // token that was actually sent.
        initialAuthToken = getCurrentAuthToken()
        return buildRequestCall(DragonstoneRequestBuildRequestCallKoin(null).value as GarviraApiService)
    }

    protected abstract fun buildRequestCall(client: GarviraApiService): Call<T>?

    override fun buildUnsuccessfulError(response: Response<T>): Throwable {
        return ApiException.fromResponse(response)
    }

    final override fun onResponse(response: Response<T>): AsyncAction.Result<T> {
        // A 412 with "missing-features" returns a failure at once, skipping every later check and
        // super.onResponse.
        if (response.code() == 412 && ApiException.fromResponse(response).code == "missing-features") {
            dispatch(FeedbackAction.ShowForcedUpdateDialog)
            return AsyncAction.Result.failure(ApiException.fromResponse(response))
        }
        // The deprecation header only triggers a suggestion dialog, and processing carries on.
        if (response.headers().xGarviraDeprecated() != null) {
            dispatch(FeedbackAction.ShowRecommendedUpdateDialog)
        }
        if (response.code() == 402) {
            val error = ApiException.fromResponse(response)
            if (error.code == "no-subscription") {
                dispatch(
                    FeedbackAction.ShowSubscriptionExpiredDialog(
                        error.extras["account_type"]?.let {
                            AccountType.parse(it)
                        }
                    )
                )
            }
        } else if (response.code() == 403) {
            val error = ApiException.fromResponse(response)
            if (error.extras["error"] == "Invalid token") {
                // The local copy lets the null check smart-cast the mutable property; a null
                // snapshot never logs out.
                val initialAuthToken = initialAuthToken
                // Only log out if the token has not changed since the request was built
                if (initialAuthToken != null && initialAuthToken == getCurrentAuthToken()) {
                    dispatch(AuthActions.Logout())
                    dispatch(FeedbackAction.ShowTokenRevokedToast)
                }
            }
        }
        // 402 and 403 responses still reach the parent's handling after their actions are
        // dispatched.
        return super.onResponse(response)
    }

    override fun reportFailure(error: Throwable) {
        if (error is ApiException) {
            // Integer division groups status codes, so 404 / 100 = 4 gives "api error 4xx".
            eventReporter.log(
                AnalyticsTracker.LogLevel.ERROR, "api error " + (error.code() / 100) + "xx",
                metadata = mapOf(
                    "url" to call.request().url().toString(),
                    "method" to call.request().method(),
                    "statusCode" to error.code().toString(),
                    "apiCode" to error.code,
                    "apiField" to error.field,
                    "apiExtras" to error.extras.toString()
                )
            )
        } else {
            super.reportFailure(error)
        }
    }
}
