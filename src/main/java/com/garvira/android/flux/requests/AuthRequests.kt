package com.garvira.android.flux.requests

import app.api.GarviraApiService
import app.api.TermsOfUseService
import app.auth.AppConfig
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.models.AccountType
import com.garvira.android.models.Country
import com.garvira.android.models.Invite
import com.garvira.android.models.UserName
import com.garvira.android.network.models.Auth
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.TermsOfUseVersion
import okhttp3.Headers
import retrofit2.Call
import tw.geothings.rekotlin.Action

/**
 * Signing in and up with each provider, and the other auth/ and invite calls. A sign-in ends with
 * [AuthActions.SetAuth], carrying the session or the error; the auth reducer moves the login
 * screen's status on the request itself (pending) and on SetAuth (done).
 */
object AuthRequests {

    /** A sign-in or sign-up whose answer is a session, dispatched as SetAuth either way. */
    abstract class Authenticate(private val signedUp: Boolean) : DragonstoneRequest<Auth.Result>() {
        override fun onSuccess(result: Auth.Result, headers: Headers) {
            dispatch(AuthActions.SetAuth(result, null, signedUp))
        }

        override fun onFailure(error: Throwable) {
            dispatch(AuthActions.SetAuth(null, error, signedUp))
        }
    }

    /**
     * A username (or email) and password. With an [email] it is an email sign-up, which also
     * sends the [name] and the accepted terms-of-use version.
     */
    class AuthenticatePassword(
        private val username: String,
        private val password: String,
        private val name: UserName? = null,
        private val email: String? = null,
        private val termsOfUseVersion: String? = null,
    ) : Authenticate(signedUp = email != null) {
        val isSignUp: Boolean get() = email != null

        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.loginWithPassword(Auth.Password(username, password, email, name?.toAuthName(), termsOfUseVersion))
    }

    /** Google's id token; a sign-up sends the terms-of-use version and the account type. */
    class AuthenticateGoogle(private val idToken: String, val mode: Mode) : Authenticate(signedUp = mode is Mode.SignUp) {

        sealed class Mode {
            object SignIn : Mode()
            data class SignUp(val termsOfUseVersion: String?, val accountType: AccountType? = null) : Mode()
        }

        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> = client.loginWithGoogle(
            when (mode) {
                Mode.SignIn -> Auth.Google(idToken)
                is Mode.SignUp -> Auth.Google(idToken, mode.termsOfUseVersion, mode.accountType?.apiName)
            }
        )
    }

    /** Connects the Google account to the signed-in user (PUT), e.g. after granting classroom scopes. */
    class AuthenticateGoogleSilent(private val idToken: String) : DragonstoneRequest<Auth.Result>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.connectGoogle(Auth.Google(idToken))

        override fun onSuccess(result: Auth.Result, headers: Headers) {
            dispatch(UserRequests.Fetch(result.id))
        }
    }

    class AuthenticateFacebook(
        private val accessToken: String,
        val isSignUp: Boolean,
        private val termsOfUseVersion: String?,
    ) : Authenticate(signedUp = isSignUp) {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.loginWithFacebook(Auth.Facebook(accessToken, termsOfUseVersion.takeIf { isSignUp }))
    }

    class AuthenticateApple(
        private val bundleId: String,
        private val code: String,
        private val redirectUri: String,
    ) : Authenticate(signedUp = false) {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.loginWithApple(Auth.Apple(bundleId, code, redirectUri))
    }

    /** Microsoft's authorization code, exchanged with the redirect URI and scopes that obtained it. */
    class AuthenticateMicrosoft(
        private val code: String,
        private val redirectUri: String,
        private val scopes: List<String>,
        val mode: Mode,
    ) : Authenticate(signedUp = mode is Mode.SignUp) {

        sealed class Mode {
            object SignIn : Mode()
            data class SignUp(val termsOfUseVersion: String?, val accountType: AccountType? = null) : Mode()
        }

        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> = client.loginWithMicrosoft(
            when (mode) {
                Mode.SignIn -> Auth.Microsoft(code, redirectUri, scopes)
                is Mode.SignUp -> Auth.Microsoft(code, redirectUri, scopes, mode.termsOfUseVersion, mode.accountType?.apiName)
            }
        )
    }

    /** Connects the Microsoft account to the signed-in user (PUT), e.g. with more Graph scopes. */
    class AuthenticateMicrosoftSilent(
        private val code: String,
        private val redirectUri: String,
        private val scopes: List<String>,
    ) : DragonstoneRequest<Auth.Result>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.connectMicrosoft(Auth.Microsoft(code, redirectUri, scopes))

        override fun onSuccess(result: Auth.Result, headers: Headers) {
            dispatch(UserRequests.Fetch(result.id))
        }
    }

    /** CNED credentials; the dialog that sends them awaits the result and shows field errors itself. */
    class AuthenticateCned(private val username: String, private val password: String) : Authenticate(signedUp = false) {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.loginWithCned(Auth.Cned(username, password))
    }

    class AuthenticateHarlequin(private val token: String) : Authenticate(signedUp = false) {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.loginWithHarlequin(Auth.HarlequinClientToken(token))
    }

    class AuthenticateHarperCollins(private val code: String, private val redirectUri: String) : Authenticate(signedUp = false) {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.loginWithHarperCollins(Auth.OAuthCode(code, redirectUri))
    }

    class AuthenticateMillsAndBoon(private val code: String, private val redirectUri: String) : Authenticate(signedUp = false) {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.loginWithMillsAndBoon(Auth.OAuthCode(code, redirectUri))
    }

    class AuthenticateClever(private val code: String, private val redirectUri: String) : Authenticate(signedUp = false) {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.loginWithClever(Auth.OAuthCode(code, redirectUri))
    }

    /** Signs in with a Simon & Schuster code (PUT auth/simonschuster). */
    class SignInSimonSchuster(private val code: String, private val redirectUri: String) : Authenticate(signedUp = false) {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.loginWithSimonSchuster(Auth.OAuthCode(code, redirectUri))
    }

    /** Links a Simon & Schuster account to the signed-in user (POST auth/simonschuster). */
    class SignUpSimonSchusterSilent(private val code: String, private val redirectUri: String) : DragonstoneRequest<Auth.Result>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> =
            client.connectSimonSchuster(Auth.OAuthCode(code, redirectUri))

        override fun onSuccess(result: Auth.Result, headers: Headers) {
            dispatch(UserRequests.Fetch(result.id))
        }
    }

    /**
     * An education sign-up from an invite: a password sign-up with names and the account type the
     * invite gives. AuthMiddleware turns [Success] into SetAuth; a failure goes to SetAuth at once.
     */
    class SignUpEducation(
        private val name: UserName,
        private val username: String,
        private val email: String,
        private val password: String,
        private val accountType: AccountType,
        private val termsOfUseVersion: String?,
    ) : DragonstoneRequest<Auth.Result>() {

        data class Success(val result: Auth.Result) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> = client.loginWithPassword(
            Auth.Password(username, password, email, name.toAuthName(), termsOfUseVersion, accountType.apiName)
        )

        override fun onSuccess(result: Auth.Result, headers: Headers) {
            dispatch(Success(result))
        }

        override fun onFailure(error: Throwable) {
            dispatch(AuthActions.SetAuth(null, error, true))
        }
    }

    /** Asks for a password-reset mail for an email or username. */
    class ResetPassword(private val email: String) : DragonstoneRequest<Auth.ResetPasswordResponse>() {

        data class Success(val response: Auth.ResetPasswordResponse) : Action
        data class Failure(val error: Throwable) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<Auth.ResetPasswordResponse> =
            client.resetPassword(Auth.ResetPassword(email))

        override fun onSuccess(result: Auth.ResetPasswordResponse, headers: Headers) {
            dispatch(Success(result))
        }

        override fun onFailure(error: Throwable) {
            dispatch(Failure(error))
        }
    }

    /** Looks up an education invite code; AuthMiddleware goes on to sign-in or confirmation. */
    class LookupInvite(private val code: String) : DragonstoneRequest<Invite>() {

        data class Success(val invite: Invite) : Action
        data class Failure(val error: Throwable) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<Invite> = client.lookupEducationCode(code)

        override fun onSuccess(result: Invite, headers: Headers) {
            dispatch(Success(result))
        }

        override fun onFailure(error: Throwable) {
            dispatch(Failure(error))
        }
    }

    /** Redeems the invite's code for the signed-in user. */
    class RedeemInvite(val invite: Invite) : DragonstoneRequest<RawResponse>() {

        data class Success(val invite: Invite) : Action
        data class Failure(val error: Throwable) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.redeemEducationCode(Auth.RedeemInviteBody(invite.code))

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(invite))
        }

        override fun onSuccess(headers: Headers) {
            dispatch(Success(invite))
        }

        override fun onFailure(error: Throwable) {
            dispatch(Failure(error))
        }
    }

    /** Subscribes the signed-in user to the newsletters (asked for at sign-up). */
    class SubscribeToNewsletters : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> = client.subscribeToNewsletters()

        // The answer has no body.
        override fun onSuccess(headers: Headers) = Unit
    }

    /**
     * Revokes [authToken] on the server after a logout, when the state no longer holds it. The
     * app keeps no push device token, so none is named.
     */
    class DeleteToken(private val authToken: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> =
            client.unregisterDeviceToken("", "Bearer $authToken")

        override fun onSuccess(headers: Headers) = Unit
    }

    /** The country the server places this device in. */
    class FetchCountry : DragonstoneRequest<Country>() {

        data class Success(val country: Country) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<Country> = client.getCountry()

        override fun onSuccess(result: Country, headers: Headers) {
            dispatch(Success(result))
        }
    }

    /** The current terms-of-use version, which sign-ups send as accepted. */
    class GetTermsOfUseVersion : QueensgateRequest<TermsOfUseVersion>() {

        data class Success(val version: String) : Action

        override fun buildRequestCall(client: TermsOfUseService): Call<TermsOfUseVersion> =
            client.getTermsOfUseVersion(AppConfig.publisherKey)

        override fun onSuccess(result: TermsOfUseVersion, headers: Headers) {
            dispatch(Success(result.version))
        }
    }

    /**
     * Records that the user [userId] accepts the terms-of-use [version] (the terms screen's
     * button); the user, whose accepted versions this changes, is then fetched again.
     */
    class AcceptTermsOfUse(private val version: String, private val userId: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> = client.acceptTermsOfUse(version)

        override fun onSuccess(headers: Headers) {
            dispatch(UserRequests.Fetch(userId))
        }
    }

    private fun UserName.toAuthName() = Auth.Name(first, last)

    /** The API's name of an account type ("student", "teacher"). */
    private val AccountType.apiName: String
        get() = name.lowercase()
}
