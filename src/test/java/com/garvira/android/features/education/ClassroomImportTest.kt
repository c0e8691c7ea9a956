/*
 * Tests importing classes from outside providers through the Classes tab of the teacher's own user
 * page, using the Education helpers to tap by text, read dialog texts and stop the server. Each
 * test first marks u2's account as connected to a provider, then signs in, opens the tab and taps
 * the import button. One test drops the connection after the button shows, to reach the
 * allow-access dialog. Another re-creates the activity while the provider's class list is up, then
 * checks that the picked class still imports.
 */
package com.garvira.android.features.education

import android.view.View
import android.widget.TextView
import com.garvira.android.AppRun
import com.garvira.android.extensions.openUser
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.GarviraServer

/** Importing a class from another service, from the teacher's own Classes tab. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ClassroomImportTest {
    private lateinit var server: GarviraServer

    /**
     * Each test gets a fresh stub server, and the audio book service is bound before any activity
     * is built.
     */
    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() = Education.stop(server)

    @Test fun aTeacherImportsAMicrosoftClassAndOpensIt() {
        // Bruno's account is linked to Microsoft, as the sign-in stand-in's connect route leaves it.
        server.data.users.getValue("u2").connections += "microsoft"
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("bruno", "bruno-pass1")
        activity.openUser("u2", UserFragment.UserTab.COURSES)
        AppRun.waitFor { "Import a Microsoft Teams classroom" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Import a Microsoft Teams classroom")
        AppRun.waitFor { "Terminale A, Philosophy" in Education.dialogTexts() }
        Education.tap(Education.latestDialog().window!!.decorView, "Terminale A, Philosophy")
        AppRun.waitFor { "Go to the class" in Education.dialogTexts() }
        // single() also checks that exactly one course carries the Microsoft class's external id;
        // its students come from that class.
        val course = server.data.courses.values.single { it.externalId == "ms-terminale-a" }
        assertEquals(setOf("u3"), course.studentIds)
        Education.tap(Education.latestDialog().window!!.decorView, "Go to the class")
        AppRun.waitFor { Education.top(activity) is CourseFragment && "Terminale A, Philosophy" in AppRun.texts(activity) }
    }

    @Test fun aRevokedGrantAsksTheTeacherToAllowAccessAgain() {
        // The connection is added before sign-in, as in the other tests, so the import button is
        // offered on the Classes tab.
        server.data.users.getValue("u2").connections += "microsoft"
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("bruno", "bruno-pass1")
        activity.openUser("u2", UserFragment.UserTab.COURSES)
        AppRun.waitFor { "Import a Microsoft Teams classroom" in AppRun.texts(activity) }
        // Microsoft's grant is withdrawn meanwhile: the server answers insufficient-scopes.
        server.data.users.getValue("u2").connections -= "microsoft"
        Education.tap(activity.window.decorView, "Import a Microsoft Teams classroom")
        AppRun.waitFor { "Sign in and allow access" in Education.dialogTexts() }
        assertEquals(true, "Allow access to your Microsoft Teams classes to import them." in Education.dialogTexts())
    }

    @Test fun aGarClassStillImportsAfterARotation() {
        server.data.users.getValue("u2").connections += "gar"
        // Adds one GAR class owned by u2 with student u3, so the GAR listing has an entry to pick.
        server.data.providerCourses += stubserver.ProviderCourseRecord("gar", "gar-6b", "6e B, French", "u2", setOf("u3"))
        val controller = Robolectric.buildActivity(TabbarMainActivity::class.java).setup()
        AppRun.signIn("bruno", "bruno-pass1")
        controller.get().openUser("u2", UserFragment.UserTab.COURSES)
        AppRun.waitFor { "Import a GAR classroom" in AppRun.texts(controller.get()) }
        Education.tap(controller.get().window.decorView, "Import a GAR classroom")
        AppRun.waitFor { "6e B, French" in Education.dialogTexts() }
        // Turning the phone re-creates the screen and its import dialog, which keeps its service.
        controller.recreate()
        // The re-created dialog must list the same class again before it is tapped.
        AppRun.waitFor { "6e B, French" in Education.dialogTexts() }
        Education.tap(Education.latestDialog().window!!.decorView, "6e B, French")
        // Passes once the server holds a course made from the picked class's external id.
        AppRun.waitFor { server.data.courses.values.any { it.externalId == "gar-6b" } }
    }
}
