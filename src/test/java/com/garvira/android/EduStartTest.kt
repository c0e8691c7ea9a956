package com.garvira.android

import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The education build's start (the README's start command with `-Dapp.flavor=edu`), as StartTest
 * starts the default build: signed out, the launcher sends the user to the login entry, whose texts
 * it prints and whose PNG it writes to target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EduStartTest {
    @get:Rule val app = MiscRun.App()

    @Test fun signedOutTheLauncherShowsTheLoginEntry() {
        val tabs = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        val login = LoginRun.startedLogin(tabs)
        AppRun.waitFor { "Sign in to your school account" in AppRun.texts(login) }
        val shown = AppRun.show(login, "edu-start")
        listOf("Log in", "I have an invite code").forEach { assertTrue(it, it in shown) }
    }
}
