package com.garvira.android.store

import com.garvira.android.AppRun
import com.garvira.android.extensions.openBook
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.GarviraServer

/** The book page: About, the reviews tab, the book menu (pin), adding the book to a shelf. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BookPageTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() = Screens.stop(server)

    @Test fun theBookMenuPinsTheBookToMyProfile() {
        AppRun.signIn("alice", "alice-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f1")
        Screens.waitForText(activity, "Pride and Prejudice")
        Screens.openBookMenu(activity)
        Screens.tap(activity, "Pin to my profile")
        AppRun.waitFor { server.data.users.getValue("u1").profile["pinned_forms"]?.toString()?.contains("f1") == true }
    }

    @Test fun addToShelfPutsTheBookOnTheShelfPicked() {
        AppRun.signIn("chloe", "chloe-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f1")
        Screens.waitForText(activity, "Pride and Prejudice")
        Screens.tap(activity, "Add to shelf")
        Screens.tap(activity, "Want to read")
        AppRun.waitFor { "f1" in server.data.shelf("u3", "wants-to-read").formIds }
    }
}
