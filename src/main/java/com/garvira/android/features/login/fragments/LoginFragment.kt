/*
 * Renders the email/password login screen from the store's auth slice and turns taps into store
 * actions or sign-in calls on the hosting activity. onCreate subscribes renderAuthState to the
 * auth state, which toggles the error card, input enabling, spinner and sign-up visibility.
 * onViewCreated sets up the fields, links and buttons. For the education publisher type it also
 * builds a row of third-party sign-in buttons that depends on the locale. Submitting credentials
 * dispatches a password authentication request, and the resulting auth state comes back through
 * the same subscription.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.core.view.children
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.primaryLocale
import com.garvira.android.features.login.BaseLoginActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthState
import com.garvira.android.flux.states.LoginStatus
import com.google.android.material.button.MaterialButton
import app.auth.AppConfig
import app.auth.PrivacyScope
import app.formatting.getRichText
import app.login.flow.LoginLinkHandler
import tw.geothings.rekotlin.Action

class LoginFragment : BaseLoginFragment(R.layout.fragment_login) {

    private fun renderAuthState(authState: AuthState) {
        // Store updates can come before the view exists or after it is gone.
        val view = view ?: return
        val errorCardText = view.findViewById<TextView>(R.id.errorCardText)
        val identifierField = view.findViewById<FormField>(R.id.identifierField)
        val passwordField = view.findViewById<FormField>(R.id.passwordField)
        val passSignInButton = view.findViewById<Button>(R.id.passSignInButton)
        val progressBar = view.findViewById<View>(R.id.progressBar)
        val signUpButton = view.findViewById<Button>(R.id.signUpButton)
        // The error card stays hidden while a dialog tagged "CnedAuthDialog" is visible, which is
        // the tag onExternalAuthClick shows it under. It is cleared whenever no error message is
        // present.
        authState.errorMessage?.also { errorMessage ->
            val fragment = parentFragmentManager.findFragmentByTag("CnedAuthDialog")
            if (fragment != null && fragment.isVisible) {
                errorCardText.text = ""
                errorCardText.visibility = View.GONE
            } else {
                errorCardText.text = authState.errorMessage
                errorCardText.visibility = View.VISIBLE
            }
        } ?: run {
            errorCardText.text = ""
            errorCardText.visibility = View.GONE
        }

        // Only these two statuses touch the inputs. Any other status leaves the fields, button and
        // spinner as the last render left them.
        when (authState.loginStatus) {
            LoginStatus.EMAIL_SIGN_IN_INPUT -> {
                identifierField.input.isEnabled = true
                passwordField.input.isEnabled = true
                passSignInButton.isEnabled = true
                progressBar.visibility = View.GONE
            }
            LoginStatus.EMAIL_SIGN_IN_PENDING -> {
                identifierField.input.isEnabled = false
                passwordField.input.isEnabled = false
                passSignInButton.isEnabled = false
                progressBar.visibility = View.VISIBLE
            }
            else -> { }
        }

        // Education shows sign-up only when an invite is present (invite null gives GONE), while
        // public always shows it. Used as an expression, this when covers both publisher scopes.
        signUpButton.visibility = when (AppConfig.publisherType) {
            PrivacyScope.EDUCATION -> View.VISIBLE.takeIf {
                authState.invite != null
            } ?: View.GONE
            PrivacyScope.PUBLIC -> View.VISIBLE
        }
    }

    /**
     * Maps the whole AppState to its auth slice for connect. A single shared instance is kept in
     * the companion and reused on every subscription.
     */
    private class AuthSelector : (AppState) -> AuthState {
        override fun invoke(it: AppState): AuthState {
            return it.auth
        }
        companion object {
            val AUTH_SELECTOR = AuthSelector()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Subscribing in onCreate means auth states can arrive before onViewCreated or after the
        // view is destroyed; renderAuthState returns early in those cases.
        connect(store, this, AuthSelector.AUTH_SELECTOR) {
            authState, _ ->

            renderAuthState(authState)
        }
    }

    /**
     * BaseLoginFragment dispatches this on resume after a pause, putting the screen back into
     * editable email sign-in input.
     */
    override fun getInitialAction(): Action? {
        return AuthActions.ShowEmailSignInInput
    }

    private fun onOtherLoginClick(view: View) {
        (activity as? BaseLoginActivity)?.initiateCleverSignIn()
    }

    private fun onLoginClick(view: View) {
        submitCredentials()
    }

    private fun submitCredentials() {
        val view = view ?: return
        val username = view.findViewById<FormField>(R.id.identifierField).input.text.toString()
        val password = view.findViewById<FormField>(R.id.passwordField).input.text.toString()

        // If either field is empty, nothing is dispatched and no message is shown. The onboarding
        // event is tracked only for the education publisher type.
        if (username.isNotEmpty() && password.isNotEmpty()) {
            if (AppConfig.publisherType == PrivacyScope.EDUCATION) {
                eventReporter.trackNamedEvent("Onboarding - Log In")
            }
            val action = AuthRequests.AuthenticatePassword(username, password)
            store.dispatch(action)
        }
    }

    private fun onSignUpClick(view: View) {
        when (AppConfig.publisherType) {
            PrivacyScope.PUBLIC -> {
                store.dispatch(AuthActions.ShowSignUpSelector)
            }
            PrivacyScope.EDUCATION -> {
                store.dispatch(AuthActions.ShowEducationSignUpInput)
            }
        }
    }

    private fun onGoogleSignInClick(view: View) {
        (activity as? BaseLoginActivity)?.signInWithGoogle(
            mode = AuthRequests.AuthenticateGoogle.Mode.SignIn
        )
    }

    private fun onMicrosoftSignInClick(view: View) {
        (activity as? BaseLoginActivity)?.signInWithMicrosoft(
            mode = AuthRequests.AuthenticateMicrosoft.Mode.SignIn
        )
    }

    /**
     * The tag must match the one renderAuthState looks up, so that errors are hidden while this
     * dialog is open.
     */
    private fun onExternalAuthClick(view: View) {
        val fragment = CnedAuthDialogFragment()
        fragment.show(parentFragmentManager, "CnedAuthDialog")
    }

    private fun setupThirdPartyButtons(view: View) {
        // Starts from an empty container so the buttons added below are the only ones, in the
        // order Google, Microsoft, then CNED or Clever.
        view.findViewById<LinearLayout>(R.id.thirdPartiesContainer).removeAllViews()

        // Non-education builds add no third-party buttons and hide the extra options button.
        if (AppConfig.publisherType != PrivacyScope.EDUCATION) {
            view.findViewById<MaterialButton>(R.id.moreSignInOptionsButton).visibility = View.GONE

            return
        }

        // Only a primary locale language of "fr" selects CNED. For example, "fr" gives a CNED
        // button, and "en" gives a Clever button that calls initiateCleverSignIn.
        val locale = view.context.resources.primaryLocale.language.lowercase()
        val isCnedLogin = locale == "fr"

        // Add Google Sign In button
        addThirdPartyButton(view, R.layout.button_google_signin).setOnClickListener {
            onGoogleSignInClick(it)
        }

        // Add Microsoft Sign In button
        addThirdPartyButton(view, R.layout.button_microsoft_signin).setOnClickListener {
            onMicrosoftSignInClick(it)
        }

        val domain = if (isCnedLogin) {
            addThirdPartyButton(view, R.layout.button_cned_signin)
        } else {
            addThirdPartyButton(view, R.layout.button_clever_signin)
        }

        domain.setOnClickListener(if (isCnedLogin) {
            { onExternalAuthClick(it) }
        } else {
            { onOtherLoginClick(it) }
        })

        // "other options" button should be visible
        view.findViewById<MaterialButton>(R.id.moreSignInOptionsButton).apply {
            visibility = View.VISIBLE
            setOnClickListener {
                showOtherSignOptions(isCnedLogin, it)
            }
        }
    }

    /**
     * The dialog offers the regional provider that is not shown inline, plus Apple. French gives
     * [CLEVER, APPLE], and any other locale gives [CNED, APPLE]. It is shown on the child fragment
     * manager without a tag.
     */
    private fun showOtherSignOptions(isCnedLogin: Boolean, view: View) {
        val providers = mutableListOf<OtherSignOptionsDialogFragment.Provider>()

        // if locale is french, show clever, otherwise cned
        providers.add(
            if (isCnedLogin) {
                OtherSignOptionsDialogFragment.Provider.CLEVER
            } else {
                OtherSignOptionsDialogFragment.Provider.CNED
            }
        )

        providers.add(OtherSignOptionsDialogFragment.Provider.APPLE)

        val fragment = OtherSignOptionsDialogFragment.newInstance(providers)
        fragment.show(childFragmentManager, null)
    }

    /**
     * With attachToRoot true, inflate returns the container rather than the new view, so the
     * button is taken as the container's last child. The cast requires each button layout's root
     * to be a MaterialButton.
     */
    private fun addThirdPartyButton(view: View, @LayoutRes layoutRes: Int): MaterialButton {
        LayoutInflater.from(view.context).inflate(
            layoutRes,
            view.findViewById<LinearLayout>(R.id.thirdPartiesContainer),
            true
        )
        // get the last added child
        val button = view.findViewById<LinearLayout>(R.id.thirdPartiesContainer).children.last() as MaterialButton
        // The first button gets no top margin. The second and third each get login_button_spacing
        // above them.
        if (view.findViewById<LinearLayout>(R.id.thirdPartiesContainer).childCount > 1) {
            // add spacing between buttons
            val layoutParams = button.layoutParams as LinearLayout.LayoutParams
            val topMargin = view.resources.getDimensionPixelSize(R.dimen.login_button_spacing)
            layoutParams.topMargin = topMargin
            button.layoutParams = layoutParams
        }
        return button
    }

    /**
     * Education hides the subtitle and divider but keeps the header image. Public hides the header
     * image instead.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Customize view based on publisher type
        if (AppConfig.publisherType == PrivacyScope.EDUCATION) {
            requireView().findViewById<TextView>(R.id.textViewSubtitle).visibility = View.GONE
            requireView().findViewById<View>(R.id.viewDivider).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.imageViewHeader).visibility = View.GONE
        }

        val linkHandler = LoginLinkHandler(view.context)

        requireView().findViewById<TextView>(R.id.textViewSubtitle).apply {
            movementMethod = LinkMovementMethod()
            text = getRichText(R.string.text_login_screen_subtitle, linkHandler)
        }

        requireView().findViewById<FormField>(R.id.identifierField).populate(
            inputHintResId = R.string.text_hint_email,
            descriptionTextResId = R.string.text_description_email,
            type = FormField.InputType.USERNAME,
            action = FormField.FormAction.Next
        )

        requireView().findViewById<FormField>(R.id.passwordField).populate(
            inputHintResId = R.string.text_hint_password,
            descriptionText = getRichText(R.string.text_description_password, linkHandler),
            type = FormField.InputType.PASSWORD,
            action = FormField.FormAction.Go {
                submitCredentials()
            }
        )

        requireView().findViewById<Button>(R.id.passSignInButton).apply {
            setOnClickListener { onLoginClick(it) }
        }

        requireView().findViewById<TextView>(R.id.textViewLegal).apply {
            movementMethod = LinkMovementMethod()
            text = getRichText(R.string.text_login_screen_legal, linkHandler)
        }

        requireView().findViewById<Button>(R.id.signUpButton).apply {
            setOnClickListener {
                onSignUpClick(it)
            }
        }

        // Sign-up starts hidden, and renderAuthState sets its real visibility from the next auth
        // state it receives.
        requireView().findViewById<Button>(R.id.signUpButton).apply {
            visibility = View.GONE
        }

        // This runs last, after the rest of the view is set up, and needs the
        // thirdPartiesContainer and moreSignInOptionsButton views in the layout.
        setupThirdPartyButtons(view)

    }
}
