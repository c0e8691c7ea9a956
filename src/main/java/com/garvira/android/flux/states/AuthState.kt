package com.garvira.android.flux.states

import com.garvira.android.models.Invite
import tw.geothings.rekotlin.Action

/**
 * Who is signed in ([id], [token]) and where sign-in stands. [suId] is the user an admin acts as.
 * [contactEmail] is the address the app's feedback mails go to.
 */
data class AuthState(
    val id: String? = null,
    val token: String? = null,
    val suId: String? = null,
    val loginStatus: LoginStatus = LoginStatus.IDLE,
    val errorMessage: String? = null,
    val errorField: String? = null,
    val subscribeNewslettersAfterSignUp: Boolean = false,
    val signUpEmail: String? = null,
    val invite: Invite? = null,
    val continuationAction: Action? = null,
    val showOnboarding: Boolean = false,
    val termsOfUseVersion: String? = null,
    val contactEmail: String? = null,
    val canShowSubscriptionExpiredDialog: Boolean = true,
    val canShowRevokedTokenToast: Boolean = true,
) {
    val userId: String?
        get() = id
}
