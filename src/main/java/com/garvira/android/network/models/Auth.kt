package com.garvira.android.network.models

/**
 * The bodies of the auth/ calls and what they answer. Each sign-in body is sent by POST or PUT on
 * its provider's path; every one of them is answered by a [Result].
 */
object Auth {

    /** A session: the user's id and the bearer token for later calls. */
    data class Result(
        val id: String,
        val token: String,
        /** True when signing in cancelled a pending deletion of the account. */
        val accountDeletionCancelled: Boolean = false,
    )

    /**
     * Username (or email) and password, POSTed to auth/password. A sign-up adds the [email], the
     * [name], the accepted terms-of-use version and, in education, the [accountType]
     * ("student" or "teacher").
     */
    data class Password(
        val username: String,
        val password: String,
        val email: String? = null,
        val name: Name? = null,
        val termsOfUseVersion: String? = null,
        val accountType: String? = null,
    )

    /** A new user's first and last name, as the server reads them. */
    data class Name(val first: String, val last: String? = null)

    /**
     * A Google id token; a sign-up also sends the accepted terms-of-use version and, in education,
     * the account type.
     */
    data class Google(val idToken: String, val termsOfUseVersion: String? = null, val accountType: String? = null)

    /** A Facebook access token; a sign-up also sends the accepted terms-of-use version. */
    data class Facebook(val accessToken: String, val termsOfUseVersion: String? = null)

    /** An authorization code from Apple, with the client id and redirect URI that obtained it. */
    data class Apple(val bundleId: String, val code: String, val redirectUri: String)

    /** An authorization code from Microsoft, with the redirect URI and scopes that obtained it. */
    data class Microsoft(
        val code: String,
        val redirectUri: String,
        val scopes: List<String>,
        val termsOfUseVersion: String? = null,
        val accountType: String? = null,
    )

    /** An OAuth authorization code and the redirect URI that obtained it (publisher sign-ins). */
    data class OAuthCode(val code: String, val redirectUri: String)

    /** CNED credentials. */
    data class Cned(val username: String, val password: String)

    /** The token an Esidoc sign-in hands back. */
    data class Esidoc(val token: String)

    /** The token a GAR sign-in hands back. */
    data class GAR(val token: String)

    /** The access token a Harlequin sign-in returned. */
    data class HarlequinClientToken(val token: String)

    /** Asks for the server token that opens Harlequin's authorization page, for this client. */
    data class HarlequinServerToken(val clientId: String)

    /** The answer to [HarlequinServerToken]. */
    data class ServerAccessToken(val token: String)

    /** A one-time sign-in token. */
    data class OneTimeToken(val token: String)

    /** Asks for a password-reset mail; the server also takes a username here. */
    data class ResetPassword(val email: String)

    /** Where the reset mail went. */
    data class ResetPasswordResponse(val email: String?)

    /** An education invite code to redeem. */
    data class RedeemInviteBody(val code: String)
}
