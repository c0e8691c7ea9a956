/*
 * Drives the email sign-up screen from the store's auth state. onCreate subscribes to the auth
 * slice, so each change redraws the form through render. onViewCreated fills in the labels and
 * links, builds the three fields, and prefills the email from the store. submitSignUp reads the
 * fields and dispatches a password authentication request only when all three are non-blank. While
 * sign-up is pending, the form is locked and the spinner shows. The sign-in button switches
 * screens by dispatching ShowSignInSelector.
 */
package com.garvira.android.features.login.fragments

import tw.geothings.rekotlin.Action
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import app.formatting.getRichText
import app.login.flow.LoginLinkHandler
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
import com.garvira.android.models.UserName
import com.garvira.android.network.models.AuthProvider

class SignUpFragment : BaseLoginFragment() {

    /**
     * The handler is lazy because requireContext needs an attached fragment. It is built on first
     * use by either rich-text call.
     */
    private val helper by lazy { LoginLinkHandler(requireContext()) }
    override fun getInitialAction(): Action = AuthActions.ShowEmailSignUpInput()

    private fun submitSignUp() {
        val view = view ?: return
        // The click is tracked before the fields are checked, so taps with blank fields are
        // counted too.
        eventReporter.trackNamedEvent("Click Sign-Up", mapOf("provider" to AuthProvider.EMAIL.analyticsName))

        val emailAddress = view.findViewById<FormField>(ViewIds.emailField).input.text.toString()
        val emailUsername = view.findViewById<FormField>(ViewIds.usernameField).input.text.toString()
        val password = view.findViewById<FormField>(ViewIds.passwordField).input.text.toString()

        // If any field is empty or only whitespace, nothing is dispatched and no error is shown.
        // For example, a password of "   " sends no request.
        if (!password.isBlank()
            && !emailUsername.isBlank()
            && !emailAddress.isBlank()) {

            // The username goes in both as a raw string and wrapped in UserName. The terms-of-use
            // version is read from the store at the moment of submission.
            val request = AuthRequests.AuthenticatePassword(emailUsername, password, UserName(emailUsername), emailAddress, store.state.auth.termsOfUseVersion)

            store.dispatch(request)
        }
    }

    /**
     * Every branch sets all three field statuses and the error label explicitly. Skipping one
     * would leave a stale error from an earlier state on screen.
     */
    private fun render(state: AuthState) {
        val view = view ?: return
        val emailField = view.findViewById<FormField>(ViewIds.emailField)
        val usernameField = view.findViewById<FormField>(ViewIds.usernameField)
        val passwordField = view.findViewById<FormField>(ViewIds.passwordField)
        val errorLabel = view.findViewById<TextView>(ViewIds.errorLabel)

        val errorMessage = state.errorMessage
        if (errorMessage != null) {
            // Errors tied to a field are shown on it, the others in the error label
            when (state.errorField) {
                "password" -> {
                    passwordField.status = FormField.FormStatus.Error(errorMessage)
                    emailField.status = null
                    usernameField.status = null
                    errorLabel.text = null
                }
                "email" -> {
                    emailField.status = FormField.FormStatus.Error(errorMessage)
                    usernameField.status = null
                    passwordField.status = null
                    errorLabel.text = null
                }
                "username" -> {
                    usernameField.status = FormField.FormStatus.Error(errorMessage)
                    emailField.status = null
                    passwordField.status = null
                    errorLabel.text = null
                }
                else -> {
                    errorLabel.text = errorMessage
                    emailField.status = null
                    usernameField.status = null
                    passwordField.status = null
                }
            }
        } else {
            emailField.status = null
            usernameField.status = null
            passwordField.status = null
            // The empty text makes the visibility check below hide the label.
            errorLabel.text = ""
        }

        // Visibility follows the label's text, so a field-specific error also hides it.
        errorLabel.visibility = if (errorLabel.text.isNotEmpty()) View.VISIBLE else View.GONE
        // A null contact email is passed as an empty string.
        view.findViewById<TextView>(ViewIds.contactLabel).text =
            getRichText(StringIds.sign_up_contact, helper, state.contactEmail ?: "")

        // Only EMAIL_SIGN_UP_PENDING locks the form. Every other status re-enables the inputs and
        // the button and hides the spinner.
        when (state.loginStatus) {
            LoginStatus.EMAIL_SIGN_UP_PENDING -> {
                emailField.input.isEnabled = false
                usernameField.input.isEnabled = false
                passwordField.input.isEnabled = false
                view.findViewById<Button>(ViewIds.signUpButton).isEnabled = false
                view.findViewById<ProgressBar>(ViewIds.signUpSpinner).visibility = View.VISIBLE
            }
            else -> {
                emailField.input.isEnabled = true
                usernameField.input.isEnabled = true
                passwordField.input.isEnabled = true
                view.findViewById<Button>(ViewIds.signUpButton).isEnabled = true
                view.findViewById<ProgressBar>(ViewIds.signUpSpinner).visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subscription is made before any view exists. Any state arriving then is ignored,
        // because render returns early when view is null.
        store.connect(this, { appState: AppState -> appState.auth }) { auth, _ -> render(auth) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(ResourceIds.fragment_sign_up, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val linksLabel = view.findViewById<TextView>(ViewIds.linksLabel)
        // Link spans in this label become clickable only with a link movement method.
        linksLabel.movementMethod = LinkMovementMethod()
        linksLabel.text = getRichText(StringIds.sign_up_links, helper)

        val emailField = view.findViewById<FormField>(ViewIds.emailField)
        emailField.populate(
            type = FormField.InputType.EMAIL,
            labelTextResId = StringIds.email_label,
            inputHintResId = StringIds.email_hint,
            action = FormField.FormAction.Next
        )
        // The email is prefilled once, when the view is created. Later changes to signUpEmail are
        // not copied into the field.
        emailField.input.setText(store.state.auth.signUpEmail ?: "", TextView.BufferType.EDITABLE)

        view.findViewById<FormField>(ViewIds.usernameField).populate(
            type = FormField.InputType.USERNAME,
            labelTextResId = StringIds.username_label,
            inputHintResId = StringIds.username_hint,
            action = FormField.FormAction.Next
        )

        view.findViewById<FormField>(ViewIds.passwordField).populate(
            type = FormField.InputType.PASSWORD,
            labelTextResId = StringIds.password_label,
            inputHintResId = StringIds.password_hint,
            action = FormField.FormAction.Go { submitSignUp() }
        )

        view.findViewById<Button>(ViewIds.signUpButton).setOnClickListener { submitSignUp() }
        view.findViewById<Button>(ViewIds.signInButton).setOnClickListener {
            // Leaving for sign-in goes through the store rather than navigating directly.
            store.dispatch(AuthActions.ShowSignInSelector)
        }
        // The contact label's text is set in render, so only its link handling is set up here.
        view.findViewById<TextView>(ViewIds.contactLabel).movementMethod = LinkMovementMethod()
    }
}
