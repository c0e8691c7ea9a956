/*
 * Hosts the login flow: on each store state change it picks the login fragment for the auth status
 * and publisher type, reuses the shown fragment when its type already matches, and keeps the
 * toolbar up button in step with the back stack. Google, Microsoft and Apple sign-ins open other
 * activities with startActivityForResult, and onActivityResult routes each result by request code
 * to a handler that dispatches an auth request to the store. The Google and Microsoft modes wait
 * in fields between launch and result, and they are saved to the instance-state bundle as JSON and
 * read back in onCreate. Subclasses supply the publisher sign-ins.
 */
package com.garvira.android.features.login

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import com.garvira.android.extensions.putJson
import com.garvira.android.features.login.fragments.BaseLoginFragment
import com.garvira.android.features.login.fragments.ConfirmInviteFragment
import com.garvira.android.features.login.fragments.EduLoginSelectorFragment
import com.garvira.android.features.login.fragments.EducationSignUpFragment
import com.garvira.android.features.login.fragments.EmailSignUpFragment
import com.garvira.android.features.login.fragments.InviteCodeFragment
import com.garvira.android.features.login.fragments.InviteLoginSelectorFragment
import com.garvira.android.features.login.fragments.LoginFragment
import com.garvira.android.features.login.fragments.ResetPasswordFragment
import com.garvira.android.features.login.fragments.SignInOptionsFragment
import com.garvira.android.features.login.fragments.SignUpFragment
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.network.models.AuthProvider
import com.garvira.android.ui.base.StoreConnectedActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.gson.reflect.TypeToken
import app.oauth.AuthIntentFactory
import app.oauth.AuthResultParser
import app.auth.AppConfig
import app.auth.SignInProxy
import app.auth.PrivacyScope
import app.auth.RequestCode
import app.login.flow.onMicrosoftAuthResult
import app.login.flow.startMicrosoftAuth
import app.resources.ColorIds
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds

abstract class BaseLoginActivity : StoreConnectedActivity() {

  /**
   * Mode chosen in signInWithGoogle and read when the result comes back. When it is null,
   * handleGoogleAuthResult returns before dispatching anything.
   */
  private var googleAuthMode: AuthRequests.AuthenticateGoogle.Mode? = null
  /**
   * Mode of a pending Microsoft sign-in. handleMicrosoftAuthResult uses it once and resets it to
   * null, so a second result for the same launch is dropped.
   */
  private var microsoftAuthMode: AuthRequests.AuthenticateMicrosoft.Mode? = null
  /**
   * Fragment last put in the container. showFragmentForState reuses it when its type fits the
   * status, and onBackStackChanged re-reads it after pushes and pops.
   */
  private var currentFragment: BaseLoginFragment? = null
  /** True while the back stack is emptied for a selector (read by [BaseLoginFragment.onResume]). */
  internal var clearingBackStack = false

  /**
   * Kept in a field so that one listener instance is registered in onCreate.
   */
  private val backStackListener = FragmentManager.OnBackStackChangedListener(::onBackStackChanged)

  /**
   * A failed sign-out is only logged. signInWithGoogle starts the sign-in intent without waiting
   * for this task.
   */
  private fun onGoogleSignOutResult(task: Task<Void>) {
    task.exception?.let { err -> eventReporter.logError("google signout failure", err) }
  }

  /**
   * Returns true when it used up the back action. On education-only apps with an empty back stack
   * and no auth id, the task goes to the background instead of finishing. Otherwise it returns
   * false and the caller goes on.
   */
  private fun handleBackNavigation(): Boolean {
    if (supportFragmentManager.backStackEntryCount == 0 && AppConfig.publisherType.isEducationOnly) {
      val user = state?.auth?.id
      if (user == null) {
        // don't let auth activity show if not logged in on only EDU apps. pop task
        moveTaskToBack(true)
        return true
      }
    }

    return false
  }

  /**
   * Maps the login status to a fragment type. If the shown fragment already has that type, the as?
   * cast keeps it and no transaction runs. For example, going from EMAIL_SIGN_IN_INPUT to
   * EMAIL_SIGN_IN_PENDING keeps the same LoginFragment instance.
   */
  private fun showFragmentForState(state: AppState) {
    @Suppress("CascadeIf")
    var newFragment: BaseLoginFragment? = when (state.auth.loginStatus) {
      LoginStatus.IDLE -> {
        // do nothing and wait for state change
        null
      }
      LoginStatus.SIGN_IN_SELECTOR,
      LoginStatus.FACEBOOK_SIGN_IN_PENDING -> currentFragment as? SignInOptionsFragment ?: SignInOptionsFragment()
      // The Google pending statuses depend on the publisher type: education apps get LoginFragment
      // or EducationSignUpFragment, public apps get the options or email sign-up fragment.
      LoginStatus.GOOGLE_SIGN_IN_PENDING -> when (AppConfig.publisherType) {
        PrivacyScope.EDUCATION -> currentFragment as? LoginFragment ?: LoginFragment()
        PrivacyScope.PUBLIC -> currentFragment as? SignInOptionsFragment ?: SignInOptionsFragment()
      }
      LoginStatus.SIGN_UP_SELECTOR,
      LoginStatus.FACEBOOK_SIGN_UP_PENDING -> currentFragment as? EmailSignUpFragment ?: EmailSignUpFragment()
      LoginStatus.GOOGLE_SIGN_UP_PENDING -> when (AppConfig.publisherType) {
        PrivacyScope.EDUCATION -> currentFragment as? EducationSignUpFragment ?: EducationSignUpFragment()
        PrivacyScope.PUBLIC -> currentFragment as? EmailSignUpFragment ?: EmailSignUpFragment()
      }
      LoginStatus.EMAIL_SIGN_IN_INPUT,
      LoginStatus.EMAIL_SIGN_IN_PENDING -> currentFragment as? LoginFragment ?: LoginFragment()
      LoginStatus.EMAIL_SIGN_UP_INPUT,
      LoginStatus.EMAIL_SIGN_UP_PENDING -> currentFragment as? SignUpFragment ?: SignUpFragment()
      LoginStatus.FORGOT_PASSWORD_INPUT,
      LoginStatus.RESET_PASSWORD_PENDING -> currentFragment as? ResetPasswordFragment ?: ResetPasswordFragment()
      LoginStatus.EDU_LOGIN_SELECTOR -> currentFragment as? EduLoginSelectorFragment ?: EduLoginSelectorFragment()
      LoginStatus.INVITE_INPUT,
      LoginStatus.INVITE_LOOKUP_PENDING -> currentFragment as? InviteCodeFragment ?: InviteCodeFragment()
      LoginStatus.INVITE_LOGIN_SELECTOR -> currentFragment as? InviteLoginSelectorFragment
          ?: InviteLoginSelectorFragment()
      LoginStatus.CONFIRM_INVITE -> currentFragment as? ConfirmInviteFragment ?: ConfirmInviteFragment()
      LoginStatus.EDUCATION_SIGN_UP_INPUT,
      LoginStatus.EDUCATION_SIGN_UP_PENDING -> currentFragment as? EducationSignUpFragment
          ?: EducationSignUpFragment()
    }

    // A null result (IDLE) leaves the container as it is.
    newFragment?.let { fragment ->
      if (fragment == currentFragment) {
        return
      }

      // Only EduLoginSelectorFragment counts as a selector here, not the sign-in or invite
      // selector fragments.
      val isSelectorFragment = fragment is EduLoginSelectorFragment
      // clear auth back stack if new fragment is a selector
      if (isSelectorFragment) {
        // Popping inclusively with a null name empties the whole back stack, so the selector
        // becomes the new root.
        // The root fragment the pop shows again is replaced at once: it must not put its own step back.
        clearingBackStack = true
        supportFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // Reset right after the synchronous pop, so fragments resumed later read false.
        clearingBackStack = false
      }
      val transaction = supportFragmentManager.beginTransaction()
          .replace(ViewIds.fragmentContainer, fragment)
      // A selector is never added to the back stack, so back from it cannot reach the steps that
      // were just cleared.
      if (!isSelectorFragment) {
        // only stack on top of an already shown fragment
        if (supportFragmentManager.fragments.any()) {
          transaction.addToBackStack(null)
        }
      }
      // commitAllowingStateLoss lets a state change that arrives after onSaveInstanceState still
      // swap the fragment instead of throwing. The swap may then be lost if the activity is
      // recreated.
      transaction.commitAllowingStateLoss()

      // Set here because the listener only fires when the back stack changes, and a commit without
      // addToBackStack does not change it.
      currentFragment = fragment
    }
  }

  /**
   * Education-only apps without a token hide the up button on the root (zero back entries) and use
   * their own indicator above it. All other cases get the default indicator and a visible button.
   * For example, one back entry and no token gives eduUpIndicator and a shown button.
   */
  private fun updateHomeButton(state: AppState) {
    if (AppConfig.publisherType.isEducationOnly && state.auth.token == null) {
      if (supportFragmentManager.backStackEntryCount < 1) {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        return
      } else {
        supportActionBar?.setHomeAsUpIndicator(DrawableIds.eduUpIndicator)
      }
    } else {
      supportActionBar?.setHomeAsUpIndicator(DrawableIds.defaultUpIndicator)
    }

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
  }

  /**
   * Runs after every push or pop. It refreshes the up button, scrolls the shared scroll view back
   * to the top for the new fragment, and re-reads the container so currentFragment matches what a
   * pop revealed.
   */
  private fun onBackStackChanged() {
    state?.let { updateHomeButton(it) }

    findViewById<NestedScrollView>(ViewIds.scrollView).scrollTo(0,0)

    currentFragment = supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) as? BaseLoginFragment
  }

  /**
   * A cancelled or empty result is ignored without logging; only a missing authorization code is
   * logged.
   */
  private fun handleAppleAuthResult(resultCode: Int, intent: Intent?) {
    if (resultCode != Activity.RESULT_OK || intent == null) {
      return
    }

    val result = AuthResultParser.parse(intent)
        .authorizationCode

    if (result.isNullOrEmpty()) {
      eventReporter.logError("missing apple auth code")
      return
    }

    // The client id and redirect URI come from a fresh provider config, built by the same factory
    // signInWithApple used for the launch intent.
    val config = AppConfig.createAppleProvider()
    val bundleId = config.clientId
    val redirectUri = config.redirectUri.toString()

    store.dispatch(AuthRequests.AuthenticateApple(bundleId, result, redirectUri))
  }

  /**
   * Either cancel status code returns quietly. Any other exception, a null account or a null id
   * goes to the catch, which logs it and shows an error dialog.
   */
  private fun handleGoogleAuthResult(task: Task<SignInProxy.SignInAccountInfo>) {
    try {
      task.exception?.let { err ->
        val statusCode = (err as? ApiException)?.statusCode
        when (statusCode) {
          GoogleSignInStatusCodes.SIGN_IN_CANCELLED,
          CommonStatusCodes.CANCELED -> return

          else -> throw err
        }
      }

      val account = task.getResult(ApiException::class.java)
          ?: throw IllegalArgumentException("account is null")
      val idToken = account.getId()
          ?: throw IllegalArgumentException("idToken is null")

      val mode = googleAuthMode ?: return
      store.dispatch(AuthRequests.AuthenticateGoogle(idToken, mode))
    } catch (error: Throwable) {
      eventReporter.logError("google auth failure", error)
      AlertDialog.Builder(this)
          .setMessage(StringIds.authError)
          .setPositiveButton(android.R.string.ok, null)
          .show()
    }
  }

  private fun handleMicrosoftAuthResult(resultCode: Int, data: Intent?) {
    // No recorded mode means no sign-in from signInWithMicrosoft is pending, so the result is
    // dropped.
    val mode = microsoftAuthMode ?: return
    microsoftAuthMode = null

    onMicrosoftAuthResult(resultCode, data, mode)
  }

  /** The publishers' sign-ins, which only the app's concrete [LoginActivity] knows. */
  abstract fun initiateHarlequinSignIn()

  abstract fun initiateHarperCollinsSignIn()

  // LoginActivity overrides it with the Clever provider's page.
  open fun initiateCleverSignIn() {
    TODO()
  }

  /**
   * Tracks the click and builds options that request email and a server auth code. It forces a
   * refresh-token code only for sign-up. Then it records the mode and signs the client out of any
   * cached account before launching the picker.
   */
  fun signInWithGoogle(mode: AuthRequests.AuthenticateGoogle.Mode) {
    eventReporter.trackNamedEvent(
        when (mode) {
          is AuthRequests.AuthenticateGoogle.Mode.SignIn -> "Click Sign-In"
          is AuthRequests.AuthenticateGoogle.Mode.SignUp -> "Click Sign-Up"
        },
        mapOf("provider" to AuthProvider.GOOGLE.analyticsName)
    )

    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestServerAuthCode(getString(StringIds.googleServerClientId), mode is AuthRequests.AuthenticateGoogle.Mode.SignUp)
        .requestEmail()

    googleAuthMode = mode

    val mgr = GoogleSignIn.getClient(this, gso.build())

    mgr.signOut()
        .addOnCompleteListener(::onGoogleSignOutResult)

    currentFragment?.setSkipResume(true)

    val intent = mgr.signInIntent
    startActivityForResult(intent, RequestCode.GOOGLE_SIGN_IN.requestCode)
  }

  /**
   * The mode is recorded before the flow starts, because handleMicrosoftAuthResult drops any
   * result that arrives without one.
   */
  fun signInWithMicrosoft(mode: AuthRequests.AuthenticateMicrosoft.Mode) {
    eventReporter.trackNamedEvent(
        when (mode) {
          is AuthRequests.AuthenticateMicrosoft.Mode.SignIn -> "Click Sign-In"
          is AuthRequests.AuthenticateMicrosoft.Mode.SignUp -> "Click Sign-Up"
        },
        mapOf("provider" to AuthProvider.MICROSOFT.analyticsName)
    )

    microsoftAuthMode = mode
    startMicrosoftAuth()
  }

  abstract fun initiateMillsAndBoonSignIn()

  abstract fun initiateSimonSchusterSignIn()

  /**
   * The store gets a lambda that builds FeedbackDialogFragment when the dialog is to be shown, not
   * a fragment instance.
   */
  protected fun showFeedbackDialog() {
    store.dispatch(FeedbackAction.ShowDialog { FeedbackDialogFragment() })
  }

  /**
   * Setting the status bar colour and light icons needs API 23. In night mode the light-status-bar
   * flag is not added. Otherwise it is OR-ed in, and the other visibility flags are kept.
   */
  override fun applyStatusBarStyle() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      window.statusBarColor = ContextCompat.getColor(this, ColorIds.statusBar)
      when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
        Configuration.UI_MODE_NIGHT_YES -> {}
        else -> window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
      }
    }
  }

  /**
   * Routes results by request code. Unknown codes go straight to super, which also runs after each
   * handled one.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    if (requestCode == RequestCode.APPLE_AUTH.requestCode) {
      handleAppleAuthResult(resultCode, data)
    } else if (requestCode == RequestCode.GOOGLE_SIGN_IN.requestCode) {
      // A null result intent is replaced by an empty one, so the parser always receives an intent.
      val task = googleSignInProxy.parseSignInResult(data ?: Intent())
      handleGoogleAuthResult(task)
    } else if (requestCode == RequestCode.MICROSOFT_AUTH.requestCode) {
      handleMicrosoftAuthResult(resultCode, data)
    }

    super.onActivityResult(requestCode, resultCode, data)
  }

  override fun onBackPressed() {
    if (handleBackNavigation()) {
      return
    }

    super.onBackPressed()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(ResourceIds.activityLogin)

    // Restores the modes from the JSON that onSaveInstanceState wrote under the same keys. A
    // missing key leaves them null.
    googleAuthMode = savedInstanceState?.getString("google_auth_mode", null)
        ?.let { AppConfig.gson.create().fromJson<AuthRequests.AuthenticateGoogle.Mode>(it, GoogleModeTypeToken().type) }

    microsoftAuthMode = savedInstanceState?.getString("microsoft_auth_mode", null)
        ?.let { AppConfig.gson.create().fromJson<AuthRequests.AuthenticateMicrosoft.Mode>(it, MicrosoftModeTypeToken().type) }

    setSupportActionBar(findViewById(ViewIds.toolbar))
    // The up button starts hidden; updateHomeButton sets it on the first state change or
    // back-stack change.
    supportActionBar?.setDisplayHomeAsUpEnabled(false)

    supportFragmentManager.addOnBackStackChangedListener(backStackListener)
  }

  /**
   * On education-only apps with no token, the up button acts as back: either the task goes to the
   * background or one entry is popped synchronously. In both cases the event is consumed.
   */
  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == android.R.id.home && AppConfig.publisherType.isEducationOnly) {
      val user = state?.auth?.token
      if (user == null) {
        if (!handleBackNavigation()) {
          supportFragmentManager.popBackStackImmediate()
        }
        return true
      }
    }

    return super.onOptionsItemSelected(item)
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putJson("google_auth_mode", googleAuthMode)
    outState.putJson("microsoft_auth_mode", microsoftAuthMode)
  }

  /**
   * Each store update may swap the fragment and then refreshes the up button.
   */
  override fun onStateChanged(state: AppState) {
    super.onStateChanged(state)
    showFragmentForState(state)
    updateHomeButton(state)
  }

  /**
   * Apple sign-in carries no mode and is always tracked as a sign-in. Its result comes back under
   * APPLE_AUTH.
   */
  fun signInWithApple() {
    eventReporter.trackNamedEvent(
        "Click Sign-In",
        mapOf("provider" to AuthProvider.APPLE.analyticsName)
    )

    startActivityForResult(
        AuthIntentFactory.createIntent(this, AppConfig.createAppleProvider()),
        RequestCode.APPLE_AUTH.requestCode
    )
  }

  /**
   * Dialog shown by showFeedbackDialog: an auth-error title and one button that only closes it.
   */
  class FeedbackDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
      builder.setTitle(StringIds.authError)
          .setPositiveButton(StringIds.dialogPositiveButton, null)
    }
  }

  /**
   * Anonymous TypeToken subclasses hold the generic Mode types that gson needs in onCreate.
   */
  private class GoogleModeTypeToken : TypeToken<AuthRequests.AuthenticateGoogle.Mode>()
  private class MicrosoftModeTypeToken : TypeToken<AuthRequests.AuthenticateMicrosoft.Mode>()
}
