/*
 * Drives sign-in, sign-up and session handling through the real screens under Robolectric, against
 * a test server that each test starts fresh. A test opens the login activity the way the app
 * would: a tab tap while signed out, a dispatched login request, a deep link, or the account
 * settings. It then taps and types through LoginRun's helpers. Since the store answers on its own
 * thread, every step waits on the store's state or on what is shown instead of reading it at once,
 * and the result is checked both in the store and in the server's data.
 */
package com.garvira.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.resources.ViewIds
import com.garvira.android.components.FormField
import com.garvira.android.extensions.openAccountSettings
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.features.login.SimonSchusterIsbnRedirectActivity
import com.garvira.android.features.login.TermsOfUseActivity
import com.garvira.android.features.login.oauth.OAuthRequestActivity
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.LoginRun.allFragments
import com.garvira.android.LoginRun.answerProviderPage
import com.garvira.android.LoginRun.dialogRoot
import com.garvira.android.LoginRun.findText
import com.garvira.android.LoginRun.showing
import com.garvira.android.LoginRun.shownDialog
import com.garvira.android.LoginRun.signedIn
import com.garvira.android.LoginRun.startedLogin
import com.garvira.android.LoginRun.status
import com.garvira.android.LoginRun.tap
import com.garvira.android.LoginRun.type
import com.garvira.android.profile.ProfileRun.texts
import com.garvira.android.app.MainApplication
import org.robolectric.RuntimeEnvironment
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.tabbar.TabbarMainActivity
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubserver.GarviraServer

/** Sign-in and sign-up as a user reaches them: from a tab that needs an account, a link, the account settings (the invite is the education build's, in EduLoginTest). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LoginTest {
    /**
     * Set in setUp. It is lateinit so that tearDown can tell whether the server ever started.
     */
    private lateinit var server: GarviraServer

    /**
     * The server must be running before any activity is built, because the activities' setup can
     * already send requests.
     */
    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() {
        // If startServer threw, the field was never set and reading it would throw again, hiding
        // the first failure.
        if (::server.isInitialized) server.stop()
    }

    // ---- how the tests reach the screens

    private fun tabBar(): TabbarMainActivity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()

    /** A signed-out user taps the My Books tab, which needs an account. */
    private fun loginFromTab(): LoginActivity {
        // Clicking the My Books destination while signed out makes the tab bar start
        // LoginActivity; startedLogin waits for that start and builds the activity from its
        // intent.
        val tabs = tabBar()
        tabs.findViewById<View>(ViewIds.myBooksDestination).performClick()
        return startedLogin(tabs)
    }

    /** Taps the rich-text link showing [text] in [view]. */
    private fun tapLink(view: TextView, text: String) {
        // The view's text must be Spanned; a plain string here throws a ClassCastException.
        val spanned = view.text as Spanned
        // Picks the first ClickableSpan whose covered text equals text exactly; first throws
        // NoSuchElementException when no span matches.
        spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
            .first { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == text }
            .onClick(view)
        // The same trailing wait LoginRun.tap does after a click, before the caller reads the
        // screen.
        AppRun.waitFor { true }
    }

    /** The texts of the dialog the app shows, which the user then closes (the app shows one dialog at a time). */
    private fun dialogTexts(activity: FragmentActivity): List<String> {
        val dialog = shownDialog(activity)
        // The texts are read before dismissing, because dismissing takes down the dialog window
        // whose decor view they come from.
        return texts(dialog.dialog!!.window!!.decorView).also { dialog.dismiss(); AppRun.waitFor { true } }
    }

    /** Waits as [AppRun.waitFor] does, letting the app's clock run too (for its debounces and delays). */
    private fun waitWithClock(condition: () -> Boolean) = AppRun.waitFor {
        // Moves the main looper 200 ms ahead on each check, so delayed posts and debounces come
        // due while waiting; five checks cover one second of app time.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        condition()
    }

    // ---- the jobs

    @Test fun aTabThatNeedsAnAccountOpensLoginOnItsSignInOptions() {
        // A tab tap lands on the sign-in options, not on a form.
        val login = loginFromTab()
        assertEquals(LoginStatus.SIGN_IN_SELECTOR, status())
        val shown = AppRun.texts(login)
        // Each expected label is also the failure message, so a failing run names the missing
        // option.
        listOf("Sign in with email", "Sign in with Google", "Sign in with Facebook", "Other sign-in options").forEach { assertTrue(it, it in shown) }
    }

    @Test fun passwordSignInClosesLoginAndLoadsTheUser() {
        val login = loginFromTab()
        tap(login, ViewIds.emailSignInButton)
        // Waits for both the store's step and the field being shown, since the step can change
        // before the form is laid out.
        showing(login, LoginStatus.EMAIL_SIGN_IN_INPUT, R.id.identifierField)
        type(login, R.id.identifierField, "alice")
        type(login, ViewIds.passwordField, "alice-pass1")
        tap(login, R.id.passSignInButton)
        signedIn()
        assertEquals("alice", AppRun.store.state.currentUser?.username)
        // Signing in is not enough: the login activity must also have finished itself.
        assertTrue(login.isFinishing)
    }

    @Test fun aWrongPasswordShowsTheServersErrorOnTheForm() {
        val login = loginFromTab()
        tap(login, ViewIds.emailSignInButton)
        showing(login, LoginStatus.EMAIL_SIGN_IN_INPUT, R.id.identifierField)
        type(login, R.id.identifierField, "alice")
        type(login, ViewIds.passwordField, "not-her-password")
        tap(login, R.id.passSignInButton)
        // A refused password brings the step back to the email form and shows the server's message
        // there; the store records which field the error belongs to.
        AppRun.waitFor { status() == LoginStatus.EMAIL_SIGN_IN_INPUT && "You are not allowed to do this." in AppRun.texts(login) }
        assertEquals("password", AppRun.store.state.auth.errorField)
        // The screen stays open after the refusal.
        assertFalse(login.isFinishing)
    }

    @Test fun theOtherOptionsSheetSignsInThroughEachProvidersPage() {
        // Maps each button title on the sheet to the provider key that prefixes the code the test
        // page sends back.
        val providers = mapOf("Sign in with Apple" to "apple", "Sign in with HarperCollins" to "harpercollins",
            "Sign in with Mills & Boon" to "millsandboon", "Sign in with Simon & Schuster" to "simonschuster")
        val tabs = tabBar()
        // Each pass signs in and then out, so every provider starts with no user.
        providers.forEach { (title, provider) ->
            AppRun.store.dispatch(AuthActions.RequestLogin(activity = tabs))
            val login = startedLogin(tabs)
            tap(login, ViewIds.otherSignOptionsButton)
            val sheet = dialogRoot(login)
            // The sheet also lists one more provider, which has its own test below.
            assertTrue("Sign in with Harlequin" in texts(sheet))
            tap(sheet, title)
            answerProviderPage(login, "$provider:reader-$provider@example.org")
            signedIn()
            assertEquals(AppRun.store.state.auth.id, server.data.identities["$provider:reader-$provider@example.org"])
            AppRun.store.dispatch(AuthActions.Logout())
            // The logout must finish before the next pass dispatches a new login.
            AppRun.waitFor { AppRun.store.state.currentUser == null }
        }
    }

    @Test fun harlequinFromTheOtherOptionsSheetSignsInThroughItsPage() {
        // What a phone's merged manifest does with the maker's Firebase settings, which the code doesn't
        // hold: it starts the default Firebase app. Placeholder options, only in the shape the library accepts.
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication(), FirebaseOptions.Builder().setProjectId("garvira-placeholder")
            .setApplicationId("1:0:android:placeholder").setApiKey("A-placeholder-not-a-real-key".padEnd(39, '0')).build())
        // Only this test starts FirebaseApp; the finally block clears it so later tests in the
        // same process don't see it.
        try {
            val login = loginFromTab()
            tap(login, ViewIds.otherSignOptionsButton)
            tap(dialogRoot(login), "Sign in with Harlequin")
            // The provider's page opens once the stand-in server has given its token (an earlier start is not it).
            AppRun.waitFor { shadowOf(login).peekNextStartedActivityForResult()?.let { it.intent.component?.className == OAuthRequestActivity::class.java.name || shadowOf(login).nextStartedActivityForResult == null } == true }
            // This provider's redirect carries its answer as access_token, not as code.
            answerProviderPage(login, "harlequin:alice@example.org", "access_token")
            signedIn()
            assertEquals("u1", AppRun.store.state.auth.id)
            // The identity is linked to the existing user u1, so signing in adds a connection
            // instead of making a new account.
            assertTrue("harlequin" in server.data.users.getValue("u1").connections)
        } finally {
            FirebaseApp.clearInstancesForTest()
        }
    }

    @Test fun googleSignInSendsTheChosenAccountToTheServer() {
        val login = loginFromTab()
        tap(login, ViewIds.googleSignInButton)
        // The Google button starts an activity for a result; the test gives that result itself.
        val started = shadowOf(login).nextStartedActivityForResult
        // What Google Play services answers once the user picked an account.
        val account = GoogleSignInAccount.zaa("""{"id":"google:alice@example.org","email":"alice@example.org","expirationTime":4102444800,"obfuscatedIdentifier":"alice","grantedScopes":[]}""")
        // RESULT_OK plus a success status is an account pick that completed.
        val answer = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK, answer)
        signedIn()
        assertEquals("u1", AppRun.store.state.auth.id)
        // The test server links the Google identity to the seeded user u1, as the connection
        // shows.
        assertTrue("google" in server.data.users.getValue("u1").connections)
    }

    @Test fun facebookSignInSendsTheSdksTokenToTheServer() {
        // What a merged manifest's FacebookInitProvider does, with stand-in ids (the code holds none).
        FacebookSdk.setApplicationId("garvira-facebook-example")
        FacebookSdk.setClientToken("garvira-facebook-example")
        @Suppress("DEPRECATION") FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
        val login = loginFromTab()
        tap(login, ViewIds.facebookSignInButton)
        val started = shadowOf(login).nextStartedActivityForResult
        // The Facebook button must open the SDK's own activity.
        assertEquals(FacebookActivity::class.java.name, started.intent.component?.className)
        // What the SDK's login page answers once the user allowed the app.
        val request = started.intent.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        val token = AccessToken("facebook:alice@example.org", request.applicationId, "alice", listOf("email"), null, null,
            AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null)
        shadowOf(login).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)))
        signedIn()
        assertEquals("u1", AppRun.store.state.auth.id)
        // As with Google, the server attaches the identity to u1.
        assertTrue("facebook" in server.data.users.getValue("u1").connections)
    }

    @Test fun theSignUpChooserWaitsForTheTermsThenTheEmailFormMakesTheAccount() {
        val login = loginFromTab()
        tap(login, ViewIds.signUpButton)
        // The sign-up chooser, not a form, comes first.
        showing(login, LoginStatus.SIGN_UP_SELECTOR, R.id.msu_btn_email_sign_up)
        // The email sign-up button stays disabled until the terms are accepted.
        assertFalse(login.findViewById<View>(R.id.msu_btn_email_sign_up).isEnabled)
        login.findViewById<CheckBox>(R.id.msu_accept_terms).isChecked = true
        login.findViewById<CheckBox>(R.id.msu_subscribe_newsletters).isChecked = true
        // The address typed in the chooser is carried over to the next form, as checked below.
        type(login, ViewIds.emailField, "dora@example.org")
        tap(login, R.id.msu_btn_email_sign_up)
        showing(login, LoginStatus.EMAIL_SIGN_UP_INPUT, ViewIds.usernameField)
        assertEquals("dora@example.org", login.findViewById<FormField>(ViewIds.emailField).input.text.toString())
        type(login, ViewIds.usernameField, "dora")
        // Too short on purpose, so the first attempt is refused.
        type(login, ViewIds.passwordField, "short")
        tap(login, ViewIds.signUpButton)
        // The server's refusal shows on the password field.
        AppRun.waitFor { login.findViewById<FormField>(ViewIds.passwordField).status != null }
        assertEquals(FormField.FormStatus.Error("This password is too weak."), login.findViewById<FormField>(ViewIds.passwordField).status)
        type(login, ViewIds.passwordField, "dora-pass1")
        tap(login, ViewIds.signUpButton)
        signedIn()
        val dora = server.data.findUser("dora")!!
        assertEquals("dora@example.org", dora.email)
        // The newsletter subscription can reach the server after the account exists, so it gets
        // its own wait.
        AppRun.waitFor { dora.id in server.data.newsletterSubscribers }
    }

    /** The class's school gets a subscription for a day: without one, the invite's class answers 402 no-subscription. */
    private fun subscribe() {
        // Changes seeded school sc1 directly in the server's data; only the student test calls
        // this.
        server.data.schools.getValue("sc1").subscriptionEnd = stubserver.now() + 86_400
    }

    @Test fun theForgotPasswordLinkSendsTheResetMail() {
        val login = loginFromTab()
        tap(login, ViewIds.emailSignInButton)
        showing(login, LoginStatus.EMAIL_SIGN_IN_INPUT, ViewIds.passwordField)
        // The link is a span inside a TextView, so it is clicked through tapLink; clicking the
        // view itself would not reach the span.
        tapLink(findText(login.window.decorView, "Forgot your password?") as TextView, "Forgot your password?")
        showing(login, LoginStatus.FORGOT_PASSWORD_INPUT, ViewIds.submitButton)
        type(login, ViewIds.emailField, "alice")
        tap(login, ViewIds.submitButton)
        // After the reset request the screen goes back to the sign-in form.
        AppRun.waitFor { status() == LoginStatus.EMAIL_SIGN_IN_INPUT }
        // A username was typed, and the server's answer names the matching address.
        assertEquals("A mail to reset your password was sent to alice@example.org.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun theSimonSchusterIsbnLinkSignsInThenLooksUpTheBook() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("garvira://books/isbn/9780000000001"))
        val redirect = Robolectric.buildActivity(SimonSchusterIsbnRedirectActivity::class.java, link).setup().get()
        // The redirect activity starts the provider page itself, for a result.
        AppRun.waitFor { shadowOf(redirect).peekNextStartedActivityForResult() != null }
        answerProviderPage(redirect, "simonschuster:sam@example.org")
        signedIn()
        assertEquals(AppRun.store.state.auth.id, server.data.identities["simonschuster:sam@example.org"])
        // The book lookup runs after the sign-in, behind the app's delays, so the clock has to
        // run; the test server has no such book.
        waitWithClock { "This book was not found." in AppRun.texts(redirect) }
    }

    @Test fun logOutFromTheAccountSettingsEndsTheSession() {
        AppRun.signIn("alice", "alice-pass1")
        // Kept so the test can check after logout that the server dropped this exact token.
        val token = AppRun.store.state.auth.token!!
        val tabs = tabBar()
        tabs.openAccountSettings()
        tap(tabs.window.decorView, "Log out")
        AppRun.waitFor { AppRun.store.state.auth.token == null }
        // The server's removal of the token is waited for separately from the app clearing it.
        AppRun.waitFor { token !in server.data.tokens }
    }

    @Test fun newTermsOfUseOpenForTheSignedInUserWhoAcceptsThem() {
        // A terms version on the server that differs from the one the user accepted makes the app
        // start TermsOfUseActivity after sign-in.
        server.data.termsOfUseVersion = "2025-06"
        AppRun.signIn("alice", "alice-pass1")
        val tabs = tabBar()
        val started = mutableListOf<Intent>()
        // nextStartedActivity pops each start, so every start is collected into the list on each
        // check; other activities can start before the terms screen.
        AppRun.waitFor { started += generateSequence { shadowOf(tabs).nextStartedActivity }; started.any { it.component?.className == TermsOfUseActivity::class.java.name } }
        val terms = Robolectric.buildActivity(TermsOfUseActivity::class.java, started.first { it.component?.className == TermsOfUseActivity::class.java.name }).setup().get()
        tap(terms, ViewIds.acceptTermsOfUseButton)
        AppRun.waitFor { terms.isFinishing }
        // Accepting stores the server's current version on u1.
        assertTrue("2025-06" in server.data.users.getValue("u1").acceptedTermsOfUse)
    }

    @Test fun serverAnswersRevokeTheSessionOrAskForAnUpdate() {
        AppRun.signIn("alice", "alice-pass1")
        val tabs = tabBar()
        // 412: the server needs a feature the app doesn't announce.
        server.data.requiredClientFeatures += "reading-rooms"
        // The fetch is answered with 412, which shows the update dialog.
        AppRun.store.dispatch(UserRequests.Fetch("u1"))
        assertTrue("This version of the app is no longer supported. Please update it to continue." in dialogTexts(tabs))
        server.data.requiredClientFeatures.clear()
        // Dismisses any further dialogs until none shows within a second; runCatching turns
        // waitFor's timeout into the end of the loop.
        while (runCatching { AppRun.waitFor(1_000) { allFragments(tabs).any { it is DialogFragment && it.dialog?.isShowing == true } } }.isSuccess) dialogTexts(tabs)
        // 403 "Invalid token": the session ended on the server.
        server.data.tokens.clear()
        AppRun.store.dispatch(UserRequests.Fetch("u1"))
        AppRun.waitFor { AppRun.store.state.auth.token == null }
        assertEquals(tabs.getString(app.resources.StringIds.tokenRevokedMessage), ShadowToast.getTextOfLatestToast())
    }

    @Test fun aStudentIsToldOfNoSubscriptionUntilTheSchoolHasOne() {
        AppRun.signIn("chloe", "chloe-pass1")
        val tabs = tabBar()
        // The seed's school has no subscription: its course answers 402 no-subscription.
        AppRun.store.dispatch(CoursesRequests.Fetch("co1"))
        assertTrue("Your subscription has expired." in dialogTexts(tabs))
        // After the 402 answer the course is not stored.
        assertNull(AppRun.store.state.courses.courses["co1"])
        subscribe()
        AppRun.store.dispatch(CoursesRequests.Fetch("co1"))
        // The same fetch succeeds once the school has a subscription.
        AppRun.waitFor { AppRun.store.state.courses.courses["co1"] != null }
    }

}
