package com.garvira.android.flux.actions

import android.app.Activity
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.network.models.Auth
import com.garvira.android.network.models.AuthProvider
import tw.geothings.rekotlin.Action

/** Signing in and out, and the login screen's steps. */
object AuthActions {
    /** Opens the login screen; [next] runs once signed in. */
    data class RequestLogin(val next: Action? = null, val activity: Activity? = null) : Action

    /** Opens the login screen on the invite-code input. */
    object RequestCodeRedeem : Action

    /** A sign-in or sign-up ended with [result] or [error]. */
    data class SetAuth(val result: Auth.Result?, val error: Throwable?, val signedUp: Boolean = false) : Action

    /** Signs out; [deleteToken] revokes the token on the server, [canRequestLogin] lets education builds ask for sign-in again. */
    data class Logout(val deleteToken: Boolean = true, val canRequestLogin: Boolean = true) : Action

    data class RecordAuth(val provider: AuthProvider, val timestamp: EpochTimestamp) : Action

    data class SetSubscribeNewslettersAfterSignUp(val subscribe: Boolean) : Action

    object ShowSignInSelector : Action
    object ShowSignUpSelector : Action
    object ShowEduLoginSelector : Action
    object ShowInviteLoginSelector : Action
    object ShowEmailSignInInput : Action
    data class ShowEmailSignUpInput(val email: String? = null) : Action
    object ShowEducationSignUpInput : Action
    object ShowForgotPasswordInput : Action
    object ShowInviteInput : Action
    object ShowConfirmInvite : Action
}
