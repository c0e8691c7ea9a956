package app.reducers

import app.api.ApiException
import app.api.toErrorMessage
import app.auth.AppConfig
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.SuActions
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import tw.geothings.rekotlin.Action

/**
 * Each Show* action moves the login screen to its step and clears the last error. A sign-in or
 * sign-up keeps the new id and token; a sign-out forgets them but keeps what is not the user's.
 * A request the login screen sends sets its pending step when it starts; its end leaves that step
 * for the input it came from, with the error. An admin acting as another user keeps that user's id
 * ([AuthState.suId]) until the admin stops.
 */
fun authReducer(action: Action, state: AppState): AuthState {
    val auth = state.auth
    val step = when (action) {
        AuthActions.ShowSignInSelector -> LoginStatus.SIGN_IN_SELECTOR
        AuthActions.ShowSignUpSelector -> LoginStatus.SIGN_UP_SELECTOR
        AuthActions.ShowEduLoginSelector -> LoginStatus.EDU_LOGIN_SELECTOR
        AuthActions.ShowInviteLoginSelector -> LoginStatus.INVITE_LOGIN_SELECTOR
        AuthActions.ShowEmailSignInInput -> LoginStatus.EMAIL_SIGN_IN_INPUT
        is AuthActions.ShowEmailSignUpInput -> LoginStatus.EMAIL_SIGN_UP_INPUT
        AuthActions.ShowEducationSignUpInput -> LoginStatus.EDUCATION_SIGN_UP_INPUT
        AuthActions.ShowForgotPasswordInput -> LoginStatus.FORGOT_PASSWORD_INPUT
        AuthActions.ShowInviteInput -> LoginStatus.INVITE_INPUT
        AuthActions.ShowConfirmInvite -> LoginStatus.CONFIRM_INVITE
        else -> null
    }
    if (step != null) {
        val email = (action as? AuthActions.ShowEmailSignUpInput)?.email ?: auth.signUpEmail
        return auth.copy(loginStatus = step, errorMessage = null, errorField = null, signUpEmail = email)
    }
    val pending = when (action) {
        is AuthRequests.AuthenticatePassword ->
            if (action.isSignUp) LoginStatus.EMAIL_SIGN_UP_PENDING else LoginStatus.EMAIL_SIGN_IN_PENDING
        is AuthRequests.AuthenticateGoogle ->
            if (action.mode is AuthRequests.AuthenticateGoogle.Mode.SignUp) LoginStatus.GOOGLE_SIGN_UP_PENDING else LoginStatus.GOOGLE_SIGN_IN_PENDING
        is AuthRequests.AuthenticateFacebook ->
            if (action.isSignUp) LoginStatus.FACEBOOK_SIGN_UP_PENDING else LoginStatus.FACEBOOK_SIGN_IN_PENDING
        is AuthRequests.SignUpEducation -> LoginStatus.EDUCATION_SIGN_UP_PENDING
        is AuthRequests.ResetPassword -> LoginStatus.RESET_PASSWORD_PENDING
        is AuthRequests.LookupInvite -> LoginStatus.INVITE_LOOKUP_PENDING
        else -> null
    }
    if (pending != null) {
        return auth.copy(loginStatus = pending, errorMessage = null, errorField = null)
    }
    return when (action) {
        is AuthActions.RequestLogin -> auth.copy(continuationAction = action.next)
        is AuthActions.SetSubscribeNewslettersAfterSignUp -> auth.copy(subscribeNewslettersAfterSignUp = action.subscribe)
        is AuthActions.SetAuth -> action.result?.let {
            auth.copy(id = it.id, token = it.token, loginStatus = LoginStatus.IDLE, errorMessage = null, errorField = null, continuationAction = null, showOnboarding = action.signedUp)
        } ?: auth.failed(action.error, auth.loginStatus.inputStep())
        is AuthRequests.ResetPassword.Success -> auth.copy(loginStatus = LoginStatus.EMAIL_SIGN_IN_INPUT)
        is AuthRequests.ResetPassword.Failure -> auth.failed(action.error, LoginStatus.FORGOT_PASSWORD_INPUT)
        is AuthRequests.LookupInvite.Success -> auth.copy(invite = action.invite)
        is AuthRequests.LookupInvite.Failure -> auth.failed(action.error, LoginStatus.INVITE_INPUT)
        is AuthRequests.RedeemInvite.Success -> auth.copy(invite = null)
        is AuthRequests.GetTermsOfUseVersion.Success -> auth.copy(termsOfUseVersion = action.version)
        is SuActions.SwitchUser -> auth.copy(suId = action.userId)
        is SuActions.Logout -> auth.copy(suId = null)
        is AuthActions.Logout -> AuthState(termsOfUseVersion = auth.termsOfUseVersion, contactEmail = auth.contactEmail)
        else -> auth
    }
}

/** The error's text (the API's, in words) and field, on the step the user goes back to. */
private fun AuthState.failed(error: Throwable?, step: LoginStatus) = copy(
    loginStatus = step,
    errorMessage = (error as? ApiException)?.toErrorMessage(getAppContext()) ?: error?.message,
    errorField = (error as? ApiException)?.field,
)

/** The input a pending step came from; any other step stays. */
private fun LoginStatus.inputStep(): LoginStatus = when (this) {
    LoginStatus.EMAIL_SIGN_IN_PENDING -> LoginStatus.EMAIL_SIGN_IN_INPUT
    LoginStatus.EMAIL_SIGN_UP_PENDING -> LoginStatus.EMAIL_SIGN_UP_INPUT
    LoginStatus.EDUCATION_SIGN_UP_PENDING -> LoginStatus.EDUCATION_SIGN_UP_INPUT
    // Education builds offer Google on the sign-in form and the education sign-up form.
    LoginStatus.GOOGLE_SIGN_IN_PENDING ->
        if (AppConfig.publisherType.isEducation) LoginStatus.EMAIL_SIGN_IN_INPUT else LoginStatus.SIGN_IN_SELECTOR
    LoginStatus.GOOGLE_SIGN_UP_PENDING ->
        if (AppConfig.publisherType.isEducation) LoginStatus.EDUCATION_SIGN_UP_INPUT else LoginStatus.SIGN_UP_SELECTOR
    LoginStatus.FACEBOOK_SIGN_IN_PENDING -> LoginStatus.SIGN_IN_SELECTOR
    LoginStatus.FACEBOOK_SIGN_UP_PENDING -> LoginStatus.SIGN_UP_SELECTOR
    else -> this
}
