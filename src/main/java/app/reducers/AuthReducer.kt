package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import tw.geothings.rekotlin.Action

/**
 * Each Show* action moves the login screen to its step and clears the last error. A sign-in or
 * sign-up keeps the new id and token; a sign-out forgets them but keeps what is not the user's.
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
    return when (action) {
        is AuthActions.RequestLogin -> auth.copy(continuationAction = action.next)
        is AuthActions.SetSubscribeNewslettersAfterSignUp -> auth.copy(subscribeNewslettersAfterSignUp = action.subscribe)
        is AuthActions.SetAuth -> action.result?.let {
            auth.copy(id = it.id, token = it.token, loginStatus = LoginStatus.IDLE, errorMessage = null, errorField = null, continuationAction = null)
        } ?: auth.copy(errorMessage = action.error?.message)
        is AuthActions.Logout -> AuthState(termsOfUseVersion = auth.termsOfUseVersion, contactEmail = auth.contactEmail)
        else -> auth
    }
}
