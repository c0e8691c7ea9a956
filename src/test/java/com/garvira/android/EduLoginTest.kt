package com.garvira.android

import android.view.View
import app.resources.ViewIds
import com.garvira.android.LoginRun.answerProviderPage
import com.garvira.android.LoginRun.dialogRoot
import com.garvira.android.LoginRun.showing
import com.garvira.android.LoginRun.signedIn
import com.garvira.android.LoginRun.startedLogin
import com.garvira.android.LoginRun.tap
import com.garvira.android.LoginRun.type
import com.garvira.android.components.FormField
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.flux.states.LoginStatus
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The education build's sign-ins (`-Dapp.flavor=edu`), from its start: the login entry, its form, and the providers the form offers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EduLoginTest {
    @get:Rule val app = MiscRun.App()

    /** The launcher, signed out, opens the login entry; "Log in" there opens the form. */
    private fun form(tabs: TabbarMainActivity): LoginActivity {
        val login = startedLogin(tabs)
        showing(login, LoginStatus.EDU_LOGIN_SELECTOR, ViewIds.inviteCodeButton)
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
}
