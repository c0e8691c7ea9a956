package app.oauth

import android.content.Intent
import android.os.Bundle

/**
 * The query parameters a provider's redirect carried (code, access_token, state, ...), as
 * OAuthRequestActivity returns them in its result intent.
 */
class AuthResultParser(private val params: Map<String, String>) {

    /** The authorization code to exchange with the server. */
    val authorizationCode: String?
        get() = params["code"]

    /** An access token, for providers that answer with one (Harlequin). */
    val accessToken: String?
        get() = params["access_token"]

    fun toIntent(): Intent = Intent().putExtra(KEY_PARAMS, Bundle().apply {
        params.forEach { (key, value) -> putString(key, value) }
    })

    companion object {
        private const val KEY_PARAMS = "oauth_params"

        /** Reads what [toIntent] wrote; an intent without it gives no parameters. */
        fun parse(intent: Intent): AuthResultParser {
            val bundle = intent.getBundleExtra(KEY_PARAMS) ?: Bundle.EMPTY
            return AuthResultParser(bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap())
        }
    }
}
