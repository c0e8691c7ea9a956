package com.garvira.android

import com.garvira.android.extensions.openBook
import com.garvira.android.store.Screens
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The education build's book request (`-Dapp.flavor=edu`): a student asks her school, from the book menu, for a book her class lacks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class EduBookRequestTest {
    @get:Rule val app = MiscRun.App(providers = false, stop = Screens::stop)

    @Test fun aStudentAsksHerSchoolForABookFromTheBookMenu() {
        AppRun.signIn("chloe", "chloe-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f3")
        Screens.waitForText(activity, "The Time Machine")
        Screens.openBookMenu(activity)
        Screens.tap(activity, "Ask my school for this book")
        Screens.waitForText(activity, "Ask your school to get “The Time Machine” for you?")
        Screens.tap(activity, "Ask")
        Screens.waitForText(activity, "Your request was sent to your school")
        // The school's admin, Bruno, is told of her request.
        AppRun.waitFor { app.server.data.notifications.any { it.type == "form-request" } }
        val request = app.server.data.notifications.single { it.type == "form-request" }
        assertEquals(listOf("u2", "u3"), listOf(request.recipientId, request.userId))
    }
}
