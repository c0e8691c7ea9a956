/*
 * Drives an education sign-up form in the login flow, drawing the screen from a flux store and
 * sending sign-up requests to it. onCreate connects the fragment to the store, so each state
 * change saves fresh Props, refills the invite's names when the invite changes, and redraws the
 * form. onViewCreated sets up the fields and listeners; they either dispatch actions or call
 * renderForm directly. renderForm reads both the saved Props and the live text in the views, so it
 * does nothing until both exist. Username availability comes from a lookup map keyed by the exact
 * typed text; a debounced watcher fills it, and view setup clears it.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.addDebouncedWatcher
import com.garvira.android.extensions.isValidUsername
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.models.Invite
import com.garvira.android.models.UserName
import com.google.android.material.button.MaterialButton
import app.auth.AppConfig
import app.auth.PrivacyScope
import tw.geothings.rekotlin.Action
import app.formatting.getRichText
import app.login.flow.LoginLinkHandler

class EducationSignUpFragment : BaseLoginFragment() {

    /**
     * Null until the first store callback; renderForm and submitSignUp return early while it is
     * null.
     */
    private var props: Props? = null

    // Render

    private fun renderForm() {
        // Store callbacks can arrive before the view is created or after it is destroyed, so both
        // guards are needed.
        val props = this.props ?: return
        val view = view ?: return

        val firstNameField = view.findViewById<FormField>(R.id.firstNameField)
        val lastNameField = view.findViewById<FormField>(R.id.lastNameField)
        val usernameField = view.findViewById<FormField>(R.id.usernameField)
        val emailField = view.findViewById<FormField>(R.id.emailField)
        val passwordField = view.findViewById<FormField>(R.id.passwordField)
        val errorLabel = view.findViewById<TextView>(R.id.errorLabel)
        val termsCheckbox = view.findViewById<CheckBox>(R.id.termsCheckBox)
        val submitButton = view.findViewById<Button>(R.id.submitButton)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

        // The username is read from the live field, not from state, so the status always matches
        // what is on screen.
        val username = usernameField.input.text?.toString() ?: ""
        // Null means no lookup result exists yet for this exact text. True is drawn as taken and
        // false as available.
        val usernameAvailable = props.usernameLookups[username]

        if (username.isEmpty()) {
            usernameField.status = null
        } else {
            // Format is checked first, so a stored lookup result for malformed text is never
            // shown. For example, "ab" (if invalid) shows the invalid error even if the map has an
            // entry for it.
            usernameField.status = when {
                !username.isValidUsername() -> FormField.FormStatus.Error(getString(R.string.usernameInvalid))
                usernameAvailable == true -> FormField.FormStatus.Error(getString(R.string.usernameTaken))
                usernameAvailable == false -> FormField.FormStatus.Success(getString(R.string.usernameAvailable))
                else -> null
            }
        }

        // A server error replaces any username status set above. errorField picks the field that
        // shows the message and clears the other fields' statuses. Any other value, including
        // null, sends the message to the general label instead. The first and last name fields are
        // never given a status here.
        if (props.auth.errorMessage != null) {
            when (props.auth.errorField) {
                "username" -> {
                    usernameField.status = FormField.FormStatus.Error(props.auth.errorMessage)
                    emailField.status = null
                    passwordField.status = null
                    errorLabel.text = null
                }
                "email" -> {
                    emailField.status = FormField.FormStatus.Error(props.auth.errorMessage)
                    usernameField.status = null
                    passwordField.status = null
                    errorLabel.text = null
                }
                "password" -> {
                    passwordField.status = FormField.FormStatus.Error(props.auth.errorMessage)
                    usernameField.status = null
                    emailField.status = null
                    errorLabel.text = null
                }
                else -> {
                    errorLabel.text = props.auth.errorMessage
                    usernameField.status = null
                    emailField.status = null
                    passwordField.status = null
                }
            }
        } else {
            // With no server error, the username status from the lookup stays. The label is set to
            // empty text so that the check below hides it.
            emailField.status = null
            passwordField.status = null
            errorLabel.text = ""
        }

        // The label takes up space only when the final branch above has put a message in it.
        errorLabel.visibility = if (errorLabel.text.isNotEmpty()) View.VISIBLE else View.GONE

        // Google Sign Up Button (only enabled when terms are accepted)

        val accountType = props.auth.invite?.action?.type?.let { Invite.ActionTypes.asAccountType(it) }
        // accountType may be null here; Google sign-up is still offered and passes that null on.
        val googleSignUpButton = view.findViewById<MaterialButton>(R.id.googleSignUpButton)
        // This copies the checkbox state at render time. The checkbox listener calls renderForm
        // again, which keeps the two in step. The click listener is replaced on each render and
        // captures that render's props.
        googleSignUpButton.isEnabled = termsCheckbox.isChecked
        googleSignUpButton.setOnClickListener {
            (activity as? LoginActivity)?.signInWithGoogle(
                AuthRequests.AuthenticateGoogle.Mode.SignUp(props.auth.termsOfUseVersion, accountType)
            )
        }

        // Microsoft Sign Up Button (only enabled when terms are accepted)

        val microsoftSignUpButton = view.findViewById<MaterialButton>(R.id.microsoftSignUpButton)
        // Microsoft sign-up is shown only for the education publisher type and when the invite
        // maps to an account type. Inside this branch, accountType is known to be non-null.
        if (AppConfig.publisherType == PrivacyScope.EDUCATION && accountType != null) {
            microsoftSignUpButton.visibility = View.VISIBLE
            microsoftSignUpButton.isEnabled = termsCheckbox.isChecked
            microsoftSignUpButton.setOnClickListener {
                (activity as? LoginActivity)?.signInWithMicrosoft(
                    AuthRequests.AuthenticateMicrosoft.Mode.SignUp(props.auth.termsOfUseVersion, accountType)
                )
            }
        } else {
            microsoftSignUpButton.visibility = View.GONE
        }

        // Update form based on login status

        when (props.auth.loginStatus) {
            // Submit needs the lookup to report the name as not taken (false) and the terms to be
            // accepted. A name that has no result yet, or is taken, keeps the button disabled.
            LoginStatus.EDUCATION_SIGN_UP_INPUT -> {
                firstNameField.input.isEnabled = true
                lastNameField.input.isEnabled = true
                usernameField.input.isEnabled = true
                emailField.input.isEnabled = true
                passwordField.input.isEnabled = true
                termsCheckbox.isEnabled = true
                submitButton.isEnabled = usernameAvailable == false && termsCheckbox.isChecked
                progressBar.visibility = View.GONE
            }
            // While the request is pending, all inputs are locked and the progress bar is shown.
            // Any other status leaves the controls as the last render set them.
            LoginStatus.EDUCATION_SIGN_UP_PENDING -> {
                firstNameField.input.isEnabled = false
                lastNameField.input.isEnabled = false
                usernameField.input.isEnabled = false
                emailField.input.isEnabled = false
                passwordField.input.isEnabled = false
                termsCheckbox.isEnabled = false
                submitButton.isEnabled = false
                progressBar.visibility = View.VISIBLE
            }
            else -> { }
        }
    }

    // Actions

    private fun submitSignUp() {
        val view = view ?: return
        val termsCheckbox = view.findViewById<CheckBox>(R.id.termsCheckBox)
        // Terms are checked again here because the password field's Go action calls this directly,
        // skipping the submit button's enabled state.
        if (!termsCheckbox.isChecked) return

        val props = this.props ?: return
        // If the invite has no action that maps to an account type, submitting does nothing, with
        // no error shown.
        val accountType = props.auth.invite?.action?.type?.let { Invite.ActionTypes.asAccountType(it) } ?: return
        // Field text is sent exactly as typed, with no trimming or checks in this method.
        val firstName = view.findViewById<FormField>(R.id.firstNameField).input.text.toString()
        val lastName = view.findViewById<FormField>(R.id.lastNameField).input.text.toString()
        val name = UserName(firstName, lastName)
        val username = view.findViewById<FormField>(R.id.usernameField).input.text.toString()
        val email = view.findViewById<FormField>(R.id.emailField).input.text.toString()
        val password = view.findViewById<FormField>(R.id.passwordField).input.text.toString()
        store.dispatch(AuthRequests.SignUpEducation(name, username, email, password, accountType, props.auth.termsOfUseVersion))
    }

    // Auth

    private fun prefillInviteNames(props: Props, prevProps: Props?) {
        // Prefill firstName and lastName when invite changes
        val invite = props.auth.invite
        val prevInvite = prevProps?.auth?.invite
        // On the first callback prevProps is null, so any invite fills the name fields. After
        // that, the names are overwritten only when the invite changes, so user edits survive
        // other state updates.
        if (invite != prevInvite) {
            view?.findViewById<FormField>(R.id.firstNameField)?.input?.setText(invite?.firstName, TextView.BufferType.EDITABLE)
            view?.findViewById<FormField>(R.id.lastNameField)?.input?.setText(invite?.lastName, TextView.BufferType.EDITABLE)
        }
    }

    // Life cycle

    override fun getInitialAction(): Action = AuthActions.ShowEducationSignUpInput

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Props are saved before prefill and render because renderForm reads this.props rather
        // than taking an argument.
        connect(store, this, { Props.fromState(it) }) { props, prevProps ->
            this.props = props
            prefillInviteNames(props, prevProps)
            renderForm()
        }
    }

    /**
     * The view is inflated without attaching it to the container; all wiring happens in
     * onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_education_sign_up, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = view.context
        // The handler is passed to getRichText so that links inside the terms text are routed
        // through it.
        val loginLinkHandler = LoginLinkHandler(context)

        // SET UP FORMS

        val firstNameField = view.findViewById<FormField>(R.id.firstNameField)
        firstNameField.populate(
            inputHintResId = R.string.firstNameHint,
            labelTextResId = R.string.firstNameLabel,
            type = FormField.InputType.PERSON_NAME,
            action = FormField.FormAction.Next,
        )

        val lastNameField = view.findViewById<FormField>(R.id.lastNameField)
        lastNameField.populate(
            inputHintResId = R.string.lastNameHint,
            labelTextResId = R.string.lastNameLabel,
            type = FormField.InputType.PERSON_NAME,
            action = FormField.FormAction.Next,
        )

        val usernameField = view.findViewById<FormField>(R.id.usernameField)
        usernameField.populate(
            inputHintResId = R.string.usernameHint,
            labelTextResId = R.string.usernameLabel,
            descriptionTextResId = R.string.usernameHelper,
            type = FormField.InputType.USERNAME,
            action = FormField.FormAction.Next,
        )
        // The watcher is debounced. A lookup is dispatched only for nonblank, valid usernames, but
        // the form is redrawn on every change so the invalid or empty status updates at once.
        usernameField.input.addDebouncedWatcher(this, onChanged = { text ->
            if (text.isNotBlank() && text.isValidUsername()) {
                store.dispatch(UserRequests.Lookup(text.toString()))
            }
            renderForm()
        })

        val emailField = view.findViewById<FormField>(R.id.emailField)
        emailField.populate(
            inputHintResId = R.string.emailHint,
            messageTextResId = R.string.emailError,
            labelTextResId = R.string.emailLabel,
            type = FormField.InputType.EMAIL,
            action = FormField.FormAction.Next,
        )

        val passwordField = view.findViewById<FormField>(R.id.passwordField)
        // The keyboard's Go action on the last field submits the form directly.
        passwordField.populate(
            inputHintResId = R.string.passwordHint,
            labelTextResId = R.string.passwordLabel,
            type = FormField.InputType.PASSWORD,
            action = FormField.FormAction.Go { submitSignUp() },
        )

        // SET UP VIEW BUTTONS

        view.findViewById<CheckBox>(R.id.termsCheckBox).movementMethod = LinkMovementMethod()
        // The movement method set on the line above is what makes the links in this rich text
        // clickable inside the checkbox label.
        view.findViewById<CheckBox>(R.id.termsCheckBox).text = getRichText(R.string.termsText, loginLinkHandler)
        // Redrawing keeps the submit, Google and Microsoft buttons in step with the checkbox.
        view.findViewById<CheckBox>(R.id.termsCheckBox).setOnCheckedChangeListener { _, _ -> renderForm() }
        // Every toggle dispatches the newsletter choice to the store; this screen does not draw
        // anything from it.
        view.findViewById<CheckBox>(R.id.newsletterCheckBox).setOnCheckedChangeListener { _, isChecked ->
            store.dispatch(AuthActions.SetSubscribeNewslettersAfterSignUp(isChecked))
        }
        view.findViewById<Button>(R.id.submitButton).setOnClickListener { submitSignUp() }
        // Switches the login flow to email sign-in by dispatching a state change, not by
        // navigating directly.
        view.findViewById<Button>(R.id.emailSignInButton).setOnClickListener {
            store.dispatch(AuthActions.ShowEmailSignInInput)
        }

        // CLEAR LOOKUPS

        store.dispatch(UsersActions.ClearLookups())
    }

    // Props

    private data class Props(
        val auth: AuthState,
        val usernameLookups: Map<String, Boolean>,
    ) {
        companion object {
            /**
             * Only the auth state and the username lookup map are taken from the app state.
             */
            fun fromState(state: AppState): Props =
                Props(
                    auth = state.auth,
                    usernameLookups = state.users.lookups,
                )
        }
    }
}
