package app.oauth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract
import com.garvira.android.features.login.oauth.OAuthRequestActivity
import com.garvira.android.network.models.AuthProvider
import java.util.UUID

/** Intents that open a provider's authorization page in [OAuthRequestActivity]. */
object AuthIntentFactory {

    /** A fresh random state, sent with a request and checked on its answer. */
    fun newState(): String = UUID.randomUUID().toString()

    /** The authorization-code request a provider's [config] describes, with a new state. */
    fun createIntent(context: Context, config: AuthRequestInput): Intent {
        val state = newState()
        val params = linkedMapOf(
            "client_id" to config.clientId,
            "redirect_uri" to (config.webRedirectUri ?: config.redirectUri).toString(),
            "response_type" to "code",
            "state" to state,
        )
        if (config.scopes.isNotEmpty()) {
            params["scope"] = config.scopes.joinToString(" ")
        }
        params += config.extraParams
        return createProviderIntent(context, config.provider, config.uri, params, config.redirectUri, state)
    }

    /** A request to [authEndpoint] with [params] as its query; the answer comes on [redirectUri]. */
    fun createProviderIntent(
        context: Context,
        provider: AuthProvider,
        authEndpoint: Uri,
        params: Map<String, String>,
        redirectUri: Uri,
        state: String?,
    ): Intent {
        val requestUri = authEndpoint.buildUpon().apply {
            params.forEach { (key, value) -> appendQueryParameter(key, value) }
        }.build()
        return OAuthRequestActivity.createIntent(context, provider, requestUri, redirectUri, state)
    }

    /** Opens a provider's page for a result: its parameters, or null when cancelled. */
    class AuthResultContract : ActivityResultContract<AuthRequestInput, AuthResultParser?>() {
        override fun createIntent(context: Context, input: AuthRequestInput): Intent =
            AuthIntentFactory.createIntent(context, input)

        override fun parseResult(resultCode: Int, intent: Intent?): AuthResultParser? =
            intent?.takeIf { resultCode == Activity.RESULT_OK }?.let(AuthResultParser::parse)
    }
}
