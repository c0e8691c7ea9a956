/*
 * Offers email, Google and Facebook sign-up and keeps those controls in step with the store's
 * login status and the terms checkbox. onCreate subscribes to the auth login status, and each
 * update is stored and then applied by updateViews, which the terms checkbox also calls when
 * toggled. Taps either dispatch auth actions or ask the hosting LoginActivity to start a provider
 * sign-in, while the email path reads the typed address and dispatches it to the email input step.
 * updateViews does nothing while the fragment has no view.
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
import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.LoginStatus
import com.google.android.material.button.MaterialButton
import app.formatting.getRichText
import app.login.flow.LoginLinkHandler

class EmailSignUpFragment : BaseLoginFragment() {
    override fun getInitialAction() = AuthActions.ShowSignUpSelector

    /**
     * Latest status from the store, null until the first update; null falls into the else branch
     * of updateViews, so the controls then follow the terms checkbox.
     */
    private var loginStatus: LoginStatus? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only state.auth.loginStatus is selected and the second callback argument is ignored; the
        // status is stored before updateViews so its when sees the new value.
        connect(store, this, { state: AppState -> state.auth.loginStatus }) { loginStatus, _ ->
            this@EmailSignUpFragment.loginStatus = loginStatus
            updateViews()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_email_sign_up, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val loginLinkHandler = LoginLinkHandler(view.context)

        view.findViewById<CheckBox>(R.id.msu_accept_terms).apply {
            // A LinkMovementMethod is needed for the links in the rich terms text, handled by
            // loginLinkHandler, to respond to taps.
            movementMethod = LinkMovementMethod()
            text = this@EmailSignUpFragment.getRichText(
                R.string.sign_up_terms,
                loginLinkHandler
            )
            // Re-checking the terms re-runs updateViews, which only changes the controls when no
            // provider sign-up is pending.
            setOnCheckedChangeListener { _, _ ->
                updateViews()
            }
        }

        // The newsletter choice goes to the store on every toggle rather than being read at
        // sign-up time.
        view.findViewById<CheckBox>(R.id.msu_subscribe_newsletters).setOnCheckedChangeListener { _, isChecked ->
            store.dispatch(AuthActions.SetSubscribeNewslettersAfterSignUp(isChecked))
        }

        // The terms-of-use version is read from the store at tap time; the safe cast means the tap
        // does nothing unless the host is a LoginActivity.
        view.findViewById<MaterialButton>(R.id.msu_btn_google).setOnClickListener {
            (it.context.findAppCompatActivity() as? LoginActivity)?.signInWithGoogle(
                AuthRequests.AuthenticateGoogle.Mode.SignUp(
                    store.state.auth.termsOfUseVersion
                )
            )
        }

        view.findViewById<MaterialButton>(R.id.msu_btn_facebook).setOnClickListener {
            (it.context.findAppCompatActivity() as? LoginActivity)?.signInWithFacebook(isSignUp = true)
        }

        view.findViewById<FormField>(R.id.emailField).populate(
            labelTextResId = R.string.sign_up_email,
            inputHintResId = R.string.email_hint,
            type = FormField.InputType.EMAIL,
            action = FormField.FormAction.Go(::dispatchEmailSignUp)
        )

        view.findViewById<Button>(R.id.msu_btn_email_sign_up).setOnClickListener {
            dispatchEmailSignUp()
        }

        view.findViewById<Button>(R.id.msu_btn_sign_in).setOnClickListener {
            store.dispatch(AuthActions.ShowSignInSelector)
        }
    }

    private fun dispatchEmailSignUp() {
        // The email is null when the view, field or its text is missing, and that null is
        // dispatched unchanged.
        val email = view?.findViewById<FormField?>(R.id.emailField)?.input?.text
        store.dispatch(AuthActions.ShowEmailSignUpInput(email?.toString()))
    }

    private fun updateViews() {
        val view = view ?: return
        val termsAccepted = view.findViewById<CheckBox>(R.id.msu_accept_terms).isChecked

        // Example: with GOOGLE_SIGN_UP_PENDING every control is disabled whatever the checkbox
        // says and only the Google spinner shows; with no pending status and terms unchecked, only
        // the checkbox stays enabled.
        when (loginStatus) {
            LoginStatus.GOOGLE_SIGN_UP_PENDING -> {
                view.findViewById<CheckBox>(R.id.msu_accept_terms).isEnabled = false
                view.findViewById<MaterialButton>(R.id.msu_btn_google).isEnabled = false
                view.findViewById<ProgressBar>(R.id.msu_google_progress).visibility = View.VISIBLE
                view.findViewById<MaterialButton>(R.id.msu_btn_facebook).isEnabled = false
                view.findViewById<ProgressBar>(R.id.msu_facebook_progress).visibility = View.GONE

                view.findViewById<FormField>(R.id.emailField).input.isEnabled = false
                view.findViewById<Button>(R.id.msu_btn_email_sign_up).isEnabled = false
            }
            LoginStatus.FACEBOOK_SIGN_UP_PENDING -> {
                view.findViewById<CheckBox>(R.id.msu_accept_terms).isEnabled = false
                view.findViewById<MaterialButton>(R.id.msu_btn_google).isEnabled = false
                view.findViewById<ProgressBar>(R.id.msu_google_progress).visibility = View.GONE
                view.findViewById<MaterialButton>(R.id.msu_btn_facebook).isEnabled = false
                view.findViewById<ProgressBar>(R.id.msu_facebook_progress).visibility = View.VISIBLE

                view.findViewById<FormField>(R.id.emailField).input.isEnabled = false
                view.findViewById<Button>(R.id.msu_btn_email_sign_up).isEnabled = false
            }
            else -> {
                // The checkbox stays enabled so the terms can be accepted, which in turn enables
                // the other controls.
                view.findViewById<CheckBox>(R.id.msu_accept_terms).isEnabled = true
                view.findViewById<MaterialButton>(R.id.msu_btn_google).isEnabled = termsAccepted
                view.findViewById<ProgressBar>(R.id.msu_google_progress).visibility = View.GONE
                view.findViewById<MaterialButton>(R.id.msu_btn_facebook).isEnabled = termsAccepted
                view.findViewById<ProgressBar>(R.id.msu_facebook_progress).visibility = View.GONE

                view.findViewById<FormField>(R.id.emailField).input.isEnabled = termsAccepted
                view.findViewById<Button>(R.id.msu_btn_email_sign_up).isEnabled = termsAccepted
            }
        }
    }
}
