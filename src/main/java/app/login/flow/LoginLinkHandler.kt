/*
 * Turns link clicks in rich text into login steps. Google and Facebook links start sign-in or
 * sign-up on the hosting LoginActivity. The signup, login and forgotPassword links dispatch auth
 * actions to the store. Any other link id is passed to the parent provider's handler.
 */
package app.login.flow

import android.content.Context
import app.auth.AppConfig
import app.auth.PrivacyScope
import app.auth.RichTextSpanProvider
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.AuthRequests

class LoginLinkHandler(context: Context) : RichTextSpanProvider(context) {

    /**
     * Each read of this property builds a new lambda. The lambda matches the link id against fixed
     * strings.
     */
    override val onLinkClicked: ((String) -> Unit)?
        get() {
            return { linkId ->
                when (linkId) {
                    "googleSignIn" -> {
                        // If the resolved activity is not a LoginActivity, the click is ignored
                        // and nothing is logged.
                        val activity = context.findAppCompatActivity()
                        if (activity is LoginActivity) {
                            activity.signInWithGoogle(AuthRequests.AuthenticateGoogle.Mode.SignIn)
                        }
                    }
                    "googleSignUp" -> {
                        val activity = context.findAppCompatActivity()
                        if (activity is LoginActivity) {
                            // Sign-up mode carries the terms-of-use version held in the auth state
                            // at the moment of the click.
                            val currentVersion = store.state.auth.termsOfUseVersion
                            activity.signInWithGoogle(AuthRequests.AuthenticateGoogle.Mode.SignUp(currentVersion))
                        }
                    }
                    "signup" -> store.dispatch(AuthActions.ShowSignUpSelector)
                    "login" -> when (AppConfig.publisherType) {
                        // A PUBLIC publisher gets the selector of sign-in methods, and EDUCATION
                        // goes straight to email input. Any other scope falls to the empty else
                        // branch and the click does nothing.
                        PrivacyScope.PUBLIC -> store.dispatch(AuthActions.ShowSignInSelector)
                        PrivacyScope.EDUCATION -> store.dispatch(AuthActions.ShowEmailSignInInput)
                        else -> {
                        }
                    }
                    "forgotPassword" -> store.dispatch(AuthActions.ShowForgotPasswordInput)
                    "fbSignIn" -> {
                        val activity = context.findAppCompatActivity()
                        if (activity is LoginActivity) {
                            // The two Facebook branches differ only in this flag: false for
                            // fbSignIn here and true for fbSignUp below.
                            activity.signInWithFacebook(false)
                        }
                    }
                    "fbSignUp" -> {
                        val activity = context.findAppCompatActivity()
                        if (activity is LoginActivity) {
                            activity.signInWithFacebook(true)
                        }
                    }
                    else -> super.onLinkClicked?.invoke(linkId)
                }
                // An explicit Unit makes the lambda return Unit from every branch, including the
                // empty one.
                Unit
            }
        }
}
