/*
 * Shows a dialog that collects a username and password, sends them through the store as an
 * AuthenticateCned async action, and closes itself once that action completes. onViewCreated sets
 * up the header, both fields and the button. The sign-in button and the password field's Go key
 * both call performSignIn. performSignIn launches a coroutine that draws the Loading state, waits
 * on the action, and on failure redraws the form with the error on the matching field.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.lifecycle.lifecycleScope
import app.api.ApiException
import app.api.toErrorMessage
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.components.FormField
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.clearFocusAndHideKeyboard
import com.garvira.android.flux.requests.AsyncAction
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.network.models.Auth
import com.garvira.android.ui.base.BaseDialogFragment
import com.google.android.material.button.MaterialButton
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class CnedAuthDialogFragment : BaseDialogFragment(ResourceIds.dialog_cned_auth) {

    companion object {}

    /**
     * Redraws the whole form from one state. The button is enabled only in Input and the spinner
     * is shown only in Loading. A null error clears that field's status. If the view has already
     * been destroyed, nothing happens.
     */
    private fun render(state: SignInState) {
        val view = view ?: return
        val input = state as? SignInState.Input
        view.findViewById<FormField>(ViewIds.usernameField).status =
            input?.usernameError?.let { FormField.FormStatus.Error(it) }
        view.findViewById<FormField>(ViewIds.passwordField).status =
            input?.passwordError?.let { FormField.FormStatus.Error(it) }
        view.findViewById<MaterialButton>(ViewIds.signInButton).isEnabled = state is SignInState.Input
        view.findViewById<ProgressBar>(ViewIds.signInSpinner).visibility =
            if (state is SignInState.Loading) View.VISIBLE else View.GONE
    }

    private fun performSignIn() {
        val view = view ?: return
        // Null text becomes an empty string. Nothing is checked here, so blank values are still
        // sent to the request.
        val username = view.findViewById<FormField>(ViewIds.usernameField).input.text?.toString() ?: ""
        val password = view.findViewById<FormField>(ViewIds.passwordField).input.text?.toString() ?: ""
        view.clearFocusAndHideKeyboard()

        // The coroutine is tied to the view's lifecycle, so destroying the view cancels it. That
        // cancellation lands in the first catch below.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // Loading disables the button before dispatching, so another tap cannot start a
                // second request while this one is pending.
                render(SignInState.Loading)
                val action: AsyncAction<Auth.Result> = AuthRequests.AuthenticateCned(username, password)
                store.dispatch(action)
                // The dialog is dismissed only if this returns without throwing. Any exception
                // skips dismissal and falls through to the catch blocks.
                action.awaitCompletion()
                // The state-loss variant allows completion to arrive after the fragment's state
                // has been saved.
                dismissAllowingStateLoss()
            } catch (e: CancellationException) {
                // A cancelled sign-in leaves the form as it is
            } catch (e: Exception) {
                // API errors on the password go to the password field, all others to the username field
                val inputState = if (e is ApiException) {
                    // For example, an ApiException with field "password" puts its message on the
                    // password field. The username field is cleared, because Input's other error
                    // defaults to null.
                    if (e.field == "password") {
                        SignInState.Input(passwordError = e.toErrorMessage(view.context))
                    } else {
                        SignInState.Input(usernameError = e.toErrorMessage(view.context))
                    }
                } else {
                    // An exception that is not an API error carries no field, so the generic
                    // message goes on the username field.
                    SignInState.Input(usernameError = view.resources.getString(StringIds.generic_error))
                }
                render(inputState)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SectionMedium>(ViewIds.signInHeader).bind(SectionMedium.SectionMediumData(
            titleResId = StringIds.cned_title
        ))

        view.findViewById<FormField>(ViewIds.usernameField).populate(
            type = FormField.InputType.USERNAME,
            labelTextResId = StringIds.username_label,
            inputHintResId = StringIds.cned_username,
            action = FormField.FormAction.Next
        )

        view.findViewById<FormField>(ViewIds.passwordField).populate(
            type = FormField.InputType.PASSWORD,
            labelTextResId = StringIds.password_label,
            inputHintResId = StringIds.cned_password,
            action = FormField.FormAction.Go { performSignIn() }
        )

        view.findViewById<MaterialButton>(ViewIds.signInButton).setOnClickListener { performSignIn() }
    }

    /**
     * An Input with no errors is a clean, enabled form. Loading carries no data.
     */
    private sealed class SignInState {
        object Loading : SignInState()
        data class Input(
            val usernameError: CharSequence? = null,
            val passwordError: CharSequence? = null
        ): SignInState()
    }
}
