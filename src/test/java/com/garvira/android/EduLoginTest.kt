package com.garvira.android

import android.view.View
import android.widget.CheckBox
import app.resources.ViewIds
import com.garvira.android.LoginRun.answerProviderPage
import com.garvira.android.LoginRun.dialogRoot
import com.garvira.android.LoginRun.showing
import com.garvira.android.LoginRun.signedIn
import com.garvira.android.LoginRun.startedLogin
import com.garvira.android.LoginRun.status
import com.garvira.android.LoginRun.tap
import com.garvira.android.LoginRun.type
import com.garvira.android.components.FormField
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.features.onboarding.OnboardingActivity
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The education build's sign-ins (`-Dapp.flavor=edu`), from its start: the login entry, its form, the providers the form offers, and the entry's invite code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EduLoginTest {
    @get:Rule val app = MiscRun.App()

    /** The launcher, signed out, opens the login entry. */
    private fun entry(tabs: TabbarMainActivity = start()): LoginActivity =
        startedLogin(tabs).also { showing(it, LoginStatus.EDU_LOGIN_SELECTOR, ViewIds.inviteCodeButton) }

    /** "Log in" on the entry opens the form. */
    private fun form(tabs: TabbarMainActivity): LoginActivity {
        val login = entry(tabs)
        tap(login, ViewIds.signInButton)
        showing(login, LoginStatus.EMAIL_SIGN_IN_INPUT, R.id.identifierField)
        return login
    }

    private fun start() = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()

    @Test fun theEntrysFormSignsAStudentInToTheHomeFeed() {
        val tabs = start()
        val login = form(tabs)
        val shown = AppRun.texts(login)
        listOf("Sign in with Google", "Sign in with Microsoft", "Sign in with Clever", "Other sign-in options").forEach { assertTrue(it, it in shown) }
        type(login, R.id.identifierField, "chloe")
        type(login, ViewIds.passwordField, "chloe-pass1")
        tap(login, R.id.passSignInButton)
        signedIn()
        assertTrue(login.isFinishing)
        // The tab bar, on its home tab since the start, shows her feed.
        AppRun.waitFor { "Chapter one for Sunday!" in AppRun.texts(tabs) }
    }

    /** Chloé signs in with [provider] from the form's button, through its page answered as the provider would. */
    private fun signInFromTheForm(button: String, provider: String) {
        val login = form(start())
        tap(login.window.decorView, button)
        answerProviderPage(login, "$provider:chloe@example.org")
        signedIn()
        assertEquals("u3", AppRun.store.state.auth.id)
        assertTrue(provider in app.server.data.users.getValue("u3").connections)
    }

    @Test fun cleverFromTheFormSignsInThroughItsPage() = signInFromTheForm("Sign in with Clever", "clever")

    @Test fun microsoftFromTheFormSignsInThroughItsPage() = signInFromTheForm("Sign in with Microsoft", "microsoft")

    @Test fun cnedFromTheOtherOptionsSheetSignsInWithTheDirectorysAccount() {
        val login = form(start())
        tap(login, R.id.moreSignInOptionsButton)
        tap(dialogRoot(login), "Sign in with CNED")
        val dialog = dialogRoot(login)
        dialog.findViewById<FormField>(ViewIds.usernameField).input.setText("cned-chloe")
        dialog.findViewById<FormField>(ViewIds.passwordField).input.setText("wrong")
        dialog.findViewById<View>(ViewIds.signInButton).performClick()
        AppRun.waitFor { dialog.findViewById<FormField>(ViewIds.passwordField).status is FormField.FormStatus.Error }
        dialog.findViewById<FormField>(ViewIds.passwordField).input.setText("cned-pass1")
        dialog.findViewById<View>(ViewIds.signInButton).performClick()
        signedIn()
        assertEquals("u3", AppRun.store.state.auth.id)
    }

    /** The entry's "I have an invite code", signed out; the class's school gets a subscription for a day (without one its class answers 402). */
    private fun inviteInput(): LoginActivity {
        app.server.data.schools.getValue("sc1").subscriptionEnd = stubserver.now() + 86_400
        val login = entry()
        tap(login, ViewIds.inviteCodeButton)
        showing(login, LoginStatus.INVITE_INPUT, ViewIds.codeField)
        return login
    }

    /** The class's code sent from [login]: the invite's choices for a signed-out user. */
    private fun inviteChoices(login: LoginActivity = inviteInput()): LoginActivity {
        type(login, ViewIds.codeField, "STUDY-CO1")
        tap(login, ViewIds.submitButton)
        AppRun.waitFor { status() == LoginStatus.INVITE_LOGIN_SELECTOR }
        return login
    }

    /** Signs [username] in to an existing account from the invite's choices. */
    private fun signInFromTheInvite(username: String): LoginActivity {
        val login = inviteChoices()
        tap(login, ViewIds.signInButton)
        showing(login, LoginStatus.EMAIL_SIGN_IN_INPUT, R.id.identifierField)
        type(login, R.id.identifierField, username)
        type(login, ViewIds.passwordField, "$username-pass1")
        tap(login, R.id.passSignInButton)
        return login
    }

    @Test fun anInviteCodeLeadsToAnEducationSignUpThatJoinsTheClassAndIsWelcomed() {
        val login = inviteInput()
        type(login, ViewIds.codeField, "NO-SUCH-CODE")
        tap(login, ViewIds.submitButton)
        AppRun.waitFor { login.findViewById<FormField>(ViewIds.codeField).status != null }
        assertEquals(FormField.FormStatus.Error("This could not be found."), login.findViewById<FormField>(ViewIds.codeField).status)
        inviteChoices(login)
        tap(login.window.decorView, "Create an account")
        showing(login, LoginStatus.EDUCATION_SIGN_UP_INPUT, R.id.firstNameField)
        type(login, R.id.firstNameField, "Emma")
        type(login, R.id.lastNameField, "Petit")
        type(login, ViewIds.usernameField, "emma")
        type(login, ViewIds.emailField, "emma@example.org")
        type(login, ViewIds.passwordField, "emma-pass1")
        login.findViewById<CheckBox>(R.id.termsCheckBox).isChecked = true
        tap(login, ViewIds.submitButton)
        AppRun.waitFor { status() == LoginStatus.CONFIRM_INVITE && login.findViewById<View>(R.id.redeem_button)?.visibility == View.VISIBLE }
        tap(login, R.id.redeem_button)
        val emma = app.server.data.findUser("emma")!!
        assertEquals("student", emma.accountType)
        AppRun.waitFor { emma.id in app.server.data.courses.getValue("co1").studentIds }
        // The new account is welcomed once the invite is redeemed.
        AppRun.waitFor { generateSequence { shadowOf(login).nextStartedActivity }.any { it.component?.className == OnboardingActivity::class.java.name } }
    }

    @Test fun aWrongKindOfAccountOnAnInviteSignsOutForAnother() {
        val login = signInFromTheInvite("alice")
        AppRun.waitFor { status() == LoginStatus.CONFIRM_INVITE && "Use a student account" in AppRun.texts(login) }
        // Alice's account is not a student's: the invite offers to sign out for one.
        tap(login.window.decorView, "Use a student account")
        // Signed out, the login screen stays open to take another account.
        AppRun.waitFor { AppRun.store.state.auth.token == null }
        assertFalse(login.isFinishing)
    }

    @Test fun useAnotherAccountOnAnInviteSignsOutToTheEducationEntry() {
        app.server.data.courses.getValue("co1").studentIds.remove("u3")
        val login = signInFromTheInvite("chloe")
        showing(login, LoginStatus.CONFIRM_INVITE, R.id.use_another_account_button)
        tap(login, R.id.use_another_account_button)
        AppRun.waitFor { AppRun.store.state.auth.token == null }
        showing(login, LoginStatus.EDU_LOGIN_SELECTOR, ViewIds.inviteCodeButton)
    }
}
