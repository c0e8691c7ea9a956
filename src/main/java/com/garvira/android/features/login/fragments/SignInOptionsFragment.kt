/*
 * Shows the sign-in choices screen and keeps its buttons in step with the login status held in the
 * shared store. onCreate subscribes to the store through a selector that picks out only the auth
 * login status, and each delivered status runs updateLoginButtons. onViewCreated wires the click
 * handlers. Email sign-in and sign-up dispatch store actions, Google and Facebook hand off to the
 * hosting LoginActivity, and the other-options button opens a dialog. updateLoginButtons looks
 * views up with requireView, so it relies on statuses arriving only while the fragment's view
 * exists.
 */
package com.garvira.android.features.login.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.LoginStatus
import com.google.android.material.button.MaterialButton
import tw.geothings.rekotlin.Action
import app.resources.ResourceIds
import app.resources.ViewIds

class SignInOptionsFragment : BaseLoginFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only the selected LoginStatus is used here; the lambda's second argument is ignored.
        connect(store, this, LoginStatusSelector) { loginStatus, _ ->
            updateLoginButtons(loginStatus)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(ResourceIds.signInOptions, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each handler takes the clicked View, which lets it be passed as a method reference to
        // View.OnClickListener.
        requireView().findViewById<Button>(ViewIds.emailSignInButton).setOnClickListener(this::onEmailSignInClicked)
        requireView().findViewById<MaterialButton>(ViewIds.googleSignInButton).setOnClickListener(this::onGoogleSignInClicked)
        requireView().findViewById<MaterialButton>(ViewIds.facebookSignInButton).setOnClickListener(this::onFacebookSignInClicked)
        view.findViewById<MaterialButton>(ViewIds.otherSignOptionsButton).setOnClickListener(this::onOtherSignOptionsClicked)
        requireView().findViewById<Button>(ViewIds.signUpButton).setOnClickListener(this::onSignUpClicked)
    }

    override fun getInitialAction(): Action {
        return AuthActions.ShowSignInSelector
    }

    private fun onEmailSignInClicked(view: View) {
        store.dispatch(AuthActions.ShowEmailSignInInput)
    }

    /**
     * The safe cast means the click does nothing when the hosting activity is not a LoginActivity.
     */
    private fun onGoogleSignInClicked(view: View) {
        (view.context.findAppCompatActivity() as? LoginActivity)?.signInWithGoogle(AuthRequests.AuthenticateGoogle.Mode.SignIn)
    }

    /**
     * As with Google, a host that is not a LoginActivity makes this a no-op.
     */
    private fun onFacebookSignInClicked(view: View) {
        (view.context.findAppCompatActivity() as? LoginActivity)?.signInWithFacebook(false)
    }

    private fun onOtherSignOptionsClicked(view: View) {
        // The dialog receives these five providers in the order listed.
        val dialogFragment = OtherSignOptionsDialogFragment.newInstance(listOf(
            OtherSignOptionsDialogFragment.Provider.HARLEQUIN,
            OtherSignOptionsDialogFragment.Provider.HARPER_COLLINS,
            OtherSignOptionsDialogFragment.Provider.SIMON_SCHUSTER,
            OtherSignOptionsDialogFragment.Provider.MILLS_AND_BOON,
            OtherSignOptionsDialogFragment.Provider.APPLE)
        )
        // Using childFragmentManager ties the dialog to this fragment rather than the activity; no
        // tag is given.
        dialogFragment.show(childFragmentManager, null)
    }

    private fun onSignUpClicked(view: View) {
        store.dispatch(AuthActions.ShowSignUpSelector)
    }

    /**
     * Example: GOOGLE_SIGN_IN_PENDING disables the Google, Facebook and email buttons and shows
     * only the Google spinner. Any status other than the two pending ones enables all three
     * buttons and hides both spinners. The sign-up and other-options buttons are never changed
     * here.
     */
    private fun updateLoginButtons(loginStatus: LoginStatus) {
        when (loginStatus) {
            LoginStatus.GOOGLE_SIGN_IN_PENDING -> {
                requireView().findViewById<MaterialButton>(ViewIds.googleSignInButton).isEnabled = false
                requireView().findViewById<ProgressBar>(ViewIds.googleSignInProgress).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(ViewIds.facebookSignInButton).isEnabled = false
                requireView().findViewById<ProgressBar>(ViewIds.facebookSignInProgress).visibility = View.GONE
                requireView().findViewById<Button>(ViewIds.emailSignInButton).isEnabled = false
            }
            LoginStatus.FACEBOOK_SIGN_IN_PENDING -> {
                requireView().findViewById<MaterialButton>(ViewIds.googleSignInButton).isEnabled = false
                requireView().findViewById<ProgressBar>(ViewIds.googleSignInProgress).visibility = View.GONE
                requireView().findViewById<MaterialButton>(ViewIds.facebookSignInButton).isEnabled = false
                requireView().findViewById<ProgressBar>(ViewIds.facebookSignInProgress).visibility = View.VISIBLE
                requireView().findViewById<Button>(ViewIds.emailSignInButton).isEnabled = false
            }
            else -> {
                requireView().findViewById<MaterialButton>(ViewIds.googleSignInButton).isEnabled = true
                requireView().findViewById<ProgressBar>(ViewIds.googleSignInProgress).visibility = View.GONE
                requireView().findViewById<MaterialButton>(ViewIds.facebookSignInButton).isEnabled = true
                requireView().findViewById<ProgressBar>(ViewIds.facebookSignInProgress).visibility = View.GONE
                requireView().findViewById<Button>(ViewIds.emailSignInButton).isEnabled = true
            }
        }
    }

    /**
     * A stateless singleton works as the selector, so the same function instance is passed on each
     * subscription.
     */
    private object LoginStatusSelector : (AppState) -> LoginStatus {
        override fun invoke(state: AppState): LoginStatus {
            return state.auth.loginStatus
        }
    }

}
