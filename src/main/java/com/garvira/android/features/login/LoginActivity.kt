/*
 * Handles sign-in through five external authorization providers and Facebook, turning each
 * returned result into a store dispatch. Each initiate method logs a click event, then starts a
 * provider intent under its own request code. onActivityResult routes results by that code to a
 * handler, which dispatches an authentication request only when it gets RESULT_OK, non-null data
 * and a non-empty token or code. Harlequin must first fetch a server token and pass it to its
 * authorization page. Facebook results reach its callback only after signInWithFacebook has set
 * the callbackManager field.
 */
package com.garvira.android.features.login

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.lifecycleScope
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.network.models.Auth
import com.garvira.android.network.models.AuthProvider
import app.auth.AppConfig
import retrofit2.await
import app.auth.RequestCode
import com.google.firebase.iid.FirebaseInstanceId
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import app.oauth.AuthIntentFactory
import app.oauth.AuthResultParser
import resources.R
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

class LoginActivity : BaseLoginActivity() {
    /**
     * Null until signInWithFacebook first runs. Each call replaces it with a new manager, so
     * onActivityResult forwards results only to the latest one.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Harlequin returns an access token rather than an authorization code, so no redirect URI goes
     * with it. A non-OK result or null data returns silently; only an empty token is logged.
     */
    private fun handleHarlequinResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        val result = data ?: return
        val token = AuthResultParser.parse(result).accessToken
        if (token.isNullOrEmpty()) {
            eventReporter.logError("missing harlequin access token")
            return
        }
        store.dispatch(AuthRequests.AuthenticateHarlequin(token))
    }

    private fun handleHarperCollinsResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        val result = data ?: return
        val authCode = AuthResultParser.parse(result).authorizationCode
        if (authCode.isNullOrEmpty()) {
            eventReporter.logError("missing harpercollins auth code")
            return
        }

        // The redirect URI comes from the same provider factory used by
        // initiateHarperCollinsSignIn to build the sign-in intent.
        val redirectUri = AppConfig.createHarperCollinsProvider().redirectUri.toString()
        store.dispatch(AuthRequests.AuthenticateHarperCollins(authCode, redirectUri))
    }

    private fun handleMillsAndBoonResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        val result = data ?: return
        val authCode = AuthResultParser.parse(result).authorizationCode
        if (authCode.isNullOrEmpty()) {
            eventReporter.logError("missing mills and boon auth code")
            return
        }

        val redirectUri = AppConfig.createMillsAndBoonProvider().redirectUri.toString()
        store.dispatch(AuthRequests.AuthenticateMillsAndBoon(authCode, redirectUri))
    }

    private fun handleSimonSchusterResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        val result = data ?: return
        val authCode = AuthResultParser.parse(result).authorizationCode
        if (authCode.isNullOrEmpty()) {
            eventReporter.logError("missing simonschuster auth code")
            return
        }

        val redirectUri = AppConfig.createSimonSchusterProvider().redirectUri.toString()
        // Unlike the other code-based providers, this dispatches a SignIn request rather than an
        // Authenticate request.
        store.dispatch(AuthRequests.SignInSimonSchuster(authCode, redirectUri))
    }

    private fun handleCleverResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        val result = data ?: return
        val authCode = AuthResultParser.parse(result).authorizationCode
        if (authCode.isNullOrEmpty()) {
            eventReporter.logError("missing clever auth code")
            return
        }

        val redirectUri = AppConfig.createCleverProvider().redirectUri.toString()
        store.dispatch(AuthRequests.AuthenticateClever(authCode, redirectUri))
    }

    override fun initiateCleverSignIn() {
        eventReporter.trackNamedEvent(
            "Click Sign-In",
            mapOf("provider" to AuthProvider.CLEVER.analyticsName)
        )

        // onActivityResult matches this request code to route the result to handleCleverResult.
        startActivityForResult(
            AuthIntentFactory.createIntent(this, AppConfig.createCleverProvider()),
            RequestCode.CLEVER_AUTH.requestCode
        )
    }

    override fun initiateHarlequinSignIn() {
        eventReporter.trackNamedEvent(
            "Click Sign-In",
            mapOf("provider" to AuthProvider.HARLEQUIN.analyticsName)
        )

        // A server token is fetched first; the authorization page receives it as access_token.
        lifecycleScope.launch {
            // If fetching or awaiting the server token throws anything but a cancellation, the error
            // is logged, the feedback dialog is shown and the coroutine ends without opening the
            // authorization page.
            val server = try {
                // The Firebase instance id is sent to obtain the server token.
                val response = apiService.exchangeHarlequinToken(
                    Auth.HarlequinServerToken(FirebaseInstanceId.getInstance().id)
                )
                // Suspends until the Retrofit call completes, and throws on failure, which the
                // catch blocks below handle.
                response.await()
            } catch (e: CancellationException) {
                // Rethrowing lets the coroutine stop when lifecycleScope is cancelled, instead of
                // being logged as a failure and showing the feedback dialog.
                throw e
            } catch (e: Exception) {
                eventReporter.logError("harlequin server token failure", e)
                showFeedbackDialog()
                return@launch
            }

            val redirectUri = Uri.parse(getString(R.string.harlequin_redirect_uri))
            // The same value is sent as the state parameter and passed separately to
            // createProviderIntent.
            val nonce = AuthIntentFactory.newState()
            val authEndpoint = Uri.parse(getString(R.string.harlequin_auth_uri))
            val params = mapOf(
                "redirect_uri" to redirectUri.toString(),
                "state" to nonce,
                "access_token" to server.token
            )
            // Inside the launch block, this refers to the coroutine scope, so the activity is
            // named explicitly as the intent context.
            startActivityForResult(
                AuthIntentFactory.createProviderIntent(
                    this@LoginActivity,
                    AuthProvider.HARLEQUIN,
                    authEndpoint,
                    params,
                    redirectUri,
                    nonce
                ),
                RequestCode.HARLEQUIN_AUTH.requestCode
            )
        }
    }

    override fun initiateHarperCollinsSignIn() {
        eventReporter.trackNamedEvent(
            "Click Sign-In",
            mapOf("provider" to AuthProvider.HARPERCOLLINS.analyticsName)
        )

        startActivityForResult(
            AuthIntentFactory.createIntent(this, AppConfig.createHarperCollinsProvider()),
            RequestCode.HARPER_COLLINS_AUTH.requestCode
        )
    }

    override fun initiateMillsAndBoonSignIn() {
        eventReporter.trackNamedEvent(
            "Click Sign-In",
            mapOf("provider" to AuthProvider.MILLS_AND_BOON.analyticsName)
        )

        startActivityForResult(
            AuthIntentFactory.createIntent(this, AppConfig.createMillsAndBoonProvider()),
            RequestCode.MILLS_AND_BOON_AUTH.requestCode
        )
    }

    override fun initiateSimonSchusterSignIn() {
        eventReporter.trackNamedEvent(
            "Click Sign-In",
            mapOf("provider" to AuthProvider.SIMONSCHUTER.analyticsName)
        )

        // Unlike the other providers, this request code has no _AUTH suffix, and onActivityResult
        // must compare against this same constant.
        startActivityForResult(
            AuthIntentFactory.createIntent(this, AppConfig.createSimonSchusterProvider()),
            RequestCode.SIMON_SCHUSTER.requestCode
        )
    }

    /**
     * isSignUp chooses the event name and decides whether the existing session is logged out
     * first. It is also carried into both the success and error dispatches.
     */
    fun signInWithFacebook(isSignUp: Boolean) {
        val action = if (isSignUp) "Click Sign-Up" else "Click Sign-In"
        eventReporter.trackNamedEvent(
            action,
            mapOf("provider" to AuthProvider.FACEBOOK.analyticsName)
        )

        callbackManager = CallbackManager.Factory.create()
        // Only for sign-in, any current Facebook session is cleared before a new login starts;
        // sign-up keeps it.
        if (!isSignUp) LoginManager.getInstance().logOut()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // The terms-of-use version is read from the store when login succeeds, not when it
                // starts. The cast requires the store state to be an AppState.
                store.dispatch(
                    AuthRequests.AuthenticateFacebook(
                        loginResult.accessToken.token,
                        isSignUp,
                        (store.state as AppState).auth.termsOfUseVersion
                    )
                )
            }

            // A cancelled Facebook login dispatches and logs nothing.
            override fun onCancel() {
            }

            override fun onError(exception: FacebookException) {
                eventReporter.logError("facebook login failure", exception)
                // The failure is stored as SetAuth with no auth value, the exception and the
                // sign-up flag.
                store.dispatch(AuthActions.SetAuth(null, exception, isSignUp))
            }
        })
        // Only the email read permission is requested. The result returns through onActivityResult
        // to callbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("email"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded first for every request code. The null-safe call skips this when Facebook
        // login was never started.
        callbackManager?.onActivityResult(requestCode, resultCode, data)

        // Only the five provider request codes are handled here. Any other code goes only to the
        // callback manager and super.
        if (requestCode == RequestCode.HARLEQUIN_AUTH.requestCode) {
            handleHarlequinResult(resultCode, data)
        } else if (requestCode == RequestCode.HARPER_COLLINS_AUTH.requestCode) {
            handleHarperCollinsResult(resultCode, data)
        } else if (requestCode == RequestCode.SIMON_SCHUSTER.requestCode) {
            handleSimonSchusterResult(resultCode, data)
        } else if (requestCode == RequestCode.MILLS_AND_BOON_AUTH.requestCode) {
            handleMillsAndBoonResult(resultCode, data)
        } else if (requestCode == RequestCode.CLEVER_AUTH.requestCode) {
            handleCleverResult(resultCode, data)
        }

        // super runs for every result, after any provider handler has dispatched.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
