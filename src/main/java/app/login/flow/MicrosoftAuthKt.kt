/*
 * Launches the Microsoft OAuth screen for a result and turns what it returns into auth requests on
 * the store. Both launchers use the MICROSOFT_AUTH request code. Each result handler reads the
 * authorization code from the returned intent. It then dispatches that code with the redirect URI
 * and scopes of its oauthConfig. All four functions default to
 * AppConfig.createMicrosoftProvider(), so a caller that launches with a custom config should hand
 * the same config to the result handler.
 */
package app.login.flow

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import app.auth.AppComponent
import app.auth.AppConfig
import app.auth.RequestCode
import com.garvira.android.flux.requests.AuthRequests
import app.oauth.AuthIntentFactory
import app.oauth.AuthRequestInput
import app.oauth.AuthResultParser

/**
 * The mode is passed unchanged into the AuthenticateMicrosoft request.
 */
fun AppComponent.onMicrosoftAuthResult(
    resultCode: Int,
    intent: Intent?,
    mode: AuthRequests.AuthenticateMicrosoft.Mode,
    oauthConfig: AuthRequestInput = AppConfig.createMicrosoftProvider()
) {
    // A result other than OK, such as a cancel, or a null intent ends here without logging.
    if (resultCode != Activity.RESULT_OK) return
    if (intent == null) return

    val authResult = AuthResultParser.parse(intent)
    val code = authResult.authorizationCode
    // A null code and an empty code are both treated as missing, and this is the only case that is
    // logged.
    if (code.isNullOrEmpty()) {
        eventReporter.logError("missing microsoft auth code")
        return
    }

    store.dispatch(
        AuthRequests.AuthenticateMicrosoft(
            code = code,
            redirectUri = oauthConfig.redirectUri.toString(),
            scopes = oauthConfig.scopes,
            mode = mode,
        )
    )
}

/**
 * Runs the same checks as onMicrosoftAuthResult but dispatches AuthenticateMicrosoftSilent, which
 * takes no mode.
 */
fun AppComponent.onMicrosoftSilentResult(
    resultCode: Int,
    intent: Intent?,
    oauthConfig: AuthRequestInput = AppConfig.createMicrosoftProvider()
) {
    if (resultCode != Activity.RESULT_OK) return
    if (intent == null) return

    val authResult = AuthResultParser.parse(intent)
    val code = authResult.authorizationCode
    if (code.isNullOrEmpty()) {
        eventReporter.logError("missing microsoft auth code")
        return
    }

    store.dispatch(
        AuthRequests.AuthenticateMicrosoftSilent(
            code = code,
            redirectUri = oauthConfig.redirectUri.toString(),
            scopes = oauthConfig.scopes,
        )
    )
}

fun Activity.startMicrosoftAuth(oauthConfig: AuthRequestInput = AppConfig.createMicrosoftProvider()) {
    startActivityForResult(
        AuthIntentFactory.createIntent(this, oauthConfig),
        RequestCode.MICROSOFT_AUTH.requestCode
    )
}

fun Fragment.startMicrosoftAuthFromFragment(oauthConfig: AuthRequestInput) {
    // A fragment that is not attached has no context, so no auth is started.
    val context = this.context ?: return
    startActivityForResult(
        AuthIntentFactory.createIntent(context, oauthConfig),
        RequestCode.MICROSOFT_AUTH.requestCode
    )
}
