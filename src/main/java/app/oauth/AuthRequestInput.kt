package app.oauth

import android.net.Uri
import com.garvira.android.network.models.AuthProvider

/**
 * One provider's OAuth authorization request: its page [uri], the app's [clientId] there, the
 * [redirectUri] the answer comes back on and the [scopes] asked for. A provider that posts its
 * answer to a web page first ([webRedirectUri]) gets that page as redirect_uri; the page then
 * sends the browser on to [redirectUri]. [extraParams] go into the request as they are.
 */
data class AuthRequestInput(
    val provider: AuthProvider,
    val uri: Uri,
    val clientId: String,
    val redirectUri: Uri,
    val webRedirectUri: Uri? = null,
    val scopes: List<String> = emptyList(),
    val extraParams: Map<String, String> = emptyMap(),
)
