/*
 * Builds an alert dialog with an email field and a password field. On save, it dispatches a
 * request carrying the signed-in user's username, the typed password and the email. The nested
 * request class stores the returned auth through SetAuth and shows a toast for success or failure.
 * argsFor builds the bundle from which the email field is prefilled.
 */
package com.garvira.android.features.login

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.api.GarviraApiService
import app.auth.AppComponent
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.DragonstoneRequest
import com.garvira.android.network.models.Auth
import okhttp3.Headers
import retrofit2.Call
import resources.R

/**
 * Sets a password on the signed-in account (PUT auth/password), so it can also sign in with its
 * email; the email argument, when given, fills the email field.
 */
class SetPasswordDialogFragment : DialogFragment(), AppComponent {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        val emailField = EditText(context).apply {
            hint = getString(R.string.email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            // A missing argument leaves the field empty.
            setText(arguments?.getString(ARG_EMAIL))
        }
        val passwordField = EditText(context).apply {
            hint = getString(R.string.password)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val fields = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(emailField)
            addView(passwordField)
        }
        return AlertDialog.Builder(context)
            .setTitle(R.string.setPassword)
            .setView(fields)
            .setPositiveButton(R.string.save) { _, _ ->
                val username = store.state.currentUser?.username ?: return@setPositiveButton
                store.dispatch(
                    UpdatePassword(
                        Auth.Password(username, passwordField.text.toString(), emailField.text.toString().ifBlank { null })
                    )
                )
            }
            .setNegativeButton(R.string.cancel, null)
            .create()
    }

    private class UpdatePassword(private val password: Auth.Password) : DragonstoneRequest<Auth.Result>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Auth.Result> = client.updatePassword(password)

        override fun onSuccess(result: Auth.Result, headers: Headers) {
            // The returned auth is stored before the confirmation toast is shown.
            dispatch(AuthActions.SetAuth(result, null, false))
            dispatch(FeedbackAction.ShowToast(textResId = R.string.passwordSaved))
        }

        override fun onFailure(error: Throwable) {
            // Every failure shows the same generic server error toast.
            dispatch(FeedbackAction.ShowToast(textResId = R.string.an_error_occurred_while_communicating_with_the_server))
        }
    }

    companion object {
        private const val ARG_EMAIL = "email"

        /**
         * Passing null stores no email, so the field starts empty.
         */
        fun argsFor(email: String?) = Bundle().apply { putString(ARG_EMAIL, email) }
    }
}
