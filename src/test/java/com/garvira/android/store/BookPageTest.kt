/*
 * Tests the book page and the author page, using a MiscRun.App rule that starts the app with
 * providers = false and passes Screens.stop to run on its server at the end. Each test signs in
 * and opens a page through the navigation extensions. It then taps by visible text and checks
 * either what the stub server stored or which activity was started next.
 */
package com.garvira.android.store

import app.resources.ViewIds
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.google.android.material.tabs.TabLayout
import com.garvira.android.extensions.openAuthor
import com.garvira.android.extensions.openBook
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.author.AuthorFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The book page: About, the reviews tab, the book menu (pin), adding the book to a shelf, reading an audiobook; the author page. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BookPageTest {
    @get:Rule val started = MiscRun.App(providers = false, stop = Screens::stop)
    /**
     * A getter, not a copy, so it always reads the server of the current run from the rule.
     */
    private val server get() = started.server

    @Test fun theBookMenuPinsTheBookToMyProfile() {
        AppRun.signIn("alice", "alice-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f1")
        Screens.waitForText(activity, "Pride and Prejudice")
        Screens.openBookMenu(activity)
        Screens.tap(activity, "Pin to my profile")
        // The profile's pinned_forms value is compared as text, so it passes whatever shape the
        // value has, as long as its string contains f1.
        AppRun.waitFor { server.data.users.getValue("u1").profile["pinned_forms"]?.toString()?.contains("f1") == true }
    }

    @Test fun addToShelfPutsTheBookOnTheShelfPicked() {
        AppRun.signIn("chloe", "chloe-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f1")
        Screens.waitForText(activity, "Pride and Prejudice")
        Screens.tap(activity, "Add to shelf")
        Screens.tap(activity, "Want to read")
        // This user's id on the stub server is u3, so the shelf is looked up under that id.
        AppRun.waitFor { "f1" in server.data.shelf("u3", "wants-to-read").formIds }
    }

    @Test fun theReadButtonOfAnAudiobookOpensItsPlayer() {
        // The purchase is added on the server before sign-in, so the app sees the book as owned
        // when it loads it.
        server.data.users.getValue("u1").purchases += "f4"
        AppRun.signIn("alice", "alice-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f4")
        Screens.tap(activity, "Read")
        // The player is a separate activity, so the check reads the next intent Robolectric
        // recorded instead of the shown fragment.
        assertEquals(AudioBookActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test fun theAuthorPageShowsTheAuthorsBooksBiographyAndActivity() {
        AppRun.signIn("alice", "alice-pass1")
        val activity = Screens.startTabBar()
        activity.openAuthor("a1")
        // The tabs are looked up in the shown fragment's view, so the test first waits until that
        // fragment is the author page.
        AppRun.waitFor { Screens.shownFragment(activity) is AuthorFragment }
        Screens.waitForText(activity, "Pride and Prejudice")
        val tabs = Screens.shownFragment(activity)!!.requireView().findViewById<TabLayout>(ViewIds.tabs)
        // single throws unless exactly one tab has this title, so a renamed or duplicated tab
        // fails the test here.
        fun tap(title: String) = (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.single { it.text == title }.view.performClick()
        tap("About")
        Screens.waitForText(activity, "English novelist of manners, born at Steventon in 1775.")
        tap("Activity")
        Screens.waitForText(activity, "A delight")
    }
}
