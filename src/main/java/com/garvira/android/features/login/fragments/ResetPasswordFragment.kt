/*
 * Sends a password-reset request for the email or username typed in, and reflects the auth state
 * on the form. The auth subscription starts in onCreate, but render skips while there is no view,
 * so onViewCreated sets up the field and renders the current state itself. Only
 * RESET_PASSWORD_PENDING counts as busy: it disables the field and the button and shows the
 * spinner. Any other status enables them again.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.components.FormField
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import tw.geothings.rekotlin.Action

/**
 * Asks for a password-reset mail for an email or username. Once sent, AuthMiddleware says where it
 * went and the sign-in form comes back.
 */
class ResetPasswordFragment : BaseLoginFragment(ResourceIds.fragment_reset_password) {

    override fun getInitialAction(): Action = AuthActions.ShowForgotPasswordInput

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connect(store, this, { state: AppState -> state.auth }) { auth, _ -> render(auth) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The keyboard's Go action calls the same submitReset as the button, so typing and tapping
        // go through one check.
        view.findViewById<FormField>(ViewIds.emailField).populate(
            labelTextResId = StringIds.reset_password_label,
            inputHintResId = StringIds.reset_password_hint,
            type = FormField.InputType.USERNAME,
            action = FormField.FormAction.Go(::submitReset)
        )
        view.findViewById<Button>(ViewIds.submitButton).setOnClickListener { submitReset() }
        render(store.state.auth)
    }

    private fun submitReset() {
        // Input of spaces only trims to empty and sends no request. Any other input is sent
        // trimmed, whether it is an email or a username.
        val email = view?.findViewById<FormField>(ViewIds.emailField)?.input?.text?.toString()?.trim()
        if (!email.isNullOrEmpty()) {
            store.dispatch(AuthRequests.ResetPassword(email))
        }
    }

    private fun render(auth: AuthState) {
        val view = view ?: return
        val pending = auth.loginStatus == LoginStatus.RESET_PASSWORD_PENDING
        view.findViewById<FormField>(ViewIds.emailField).apply {
            // When errorMessage is null, the status is cleared, so an old error disappears once
            // the state no longer carries one.
            status = auth.errorMessage?.let { FormField.FormStatus.Error(it) }
            input.isEnabled = !pending
        }
        view.findViewById<Button>(ViewIds.submitButton).isEnabled = !pending
        view.findViewById<ProgressBar>(ViewIds.progressBar).visibility = if (pending) View.VISIBLE else View.GONE
    }
}
