/*
 * Opens a school page in the tab bar activity as one signed-in user, after putting school sc1 into
 * the app's store. It then checks the school's tabs, its join-code dialog and a refused class
 * creation. Each test seeds or reads the local server's data, and tearDown stops the server.
 */
package com.garvira.android.features.education

import android.widget.Button
import app.resources.ViewIds
import com.garvira.android.AppRun
import com.garvira.android.extensions.openSchool
import com.garvira.android.features.schools.SchoolFragment
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.GarviraServer

/**
 * A school's page. This build's publisher type is the public one (the Maven property app.flavor,
 * "gp"), where SchoolRequests.Fetch builds no call: the school reaches the store as the feed and
 * the notifications bring it, through SchoolRequests.BatchFetch.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SchoolTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() = Education.stop(server)

    private fun openSchoolAsBruno(tab: SchoolFragment.TabType? = null): TabbarMainActivity {
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("bruno", "bruno-pass1")
        // The school is requested as a batch, and the page is opened only once the store holds
        // sc1.
        AppRun.store.dispatch(SchoolRequests.BatchFetch(listOf("sc1")))
        AppRun.waitFor { AppRun.store.state.schools.schools["sc1"] != null }
        activity.openSchool("sc1", tab)
        AppRun.waitFor { "Lycée Victor Hugo" in AppRun.texts(activity) }
        return activity
    }

    @Test fun aSchoolsPageShowsItsTeachersStudentsAndClasses() {
        // Opened on the teachers tab; the other tabs are then chosen by their titles.
        val activity = openSchoolAsBruno(SchoolFragment.TabType.TEACHERS)
        AppRun.waitFor { "Bruno Keller" in AppRun.texts(activity) }
        val school = Education.top(activity)
        Education.selectTab(school, "Students")
        AppRun.waitFor { "Chloé Durand" in AppRun.texts(activity) }
        Education.selectTab(school, "Classes")
        AppRun.waitFor { "Seconde B, French literature" in AppRun.texts(activity) }
    }

    @Test fun aTeacherSeesTheSchoolsJoinCodes() {
        val activity = openSchoolAsBruno()
        // performIdentifierAction returns true only when the item was handled, so the assertion
        // checks that the toolbar's menu acted on actionStudentCode.
        assertTrue(Education.menu(Education.top(activity), ViewIds.actionStudentCode))
        // A substring match, so the code may sit inside a longer text of the dialog.
        AppRun.waitFor { Education.dialogTexts().any { "STUDY-SC1" in it } }
    }

    @Test fun creatingAClassIsRefusedAfterTheSubscriptionsEnd() {
        // subscriptionEnd is in seconds, and subtracting 86 400 seconds puts it one day in the
        // past; for example, a current time of 100 000.0 gives 13 600.0.
        server.data.schools.getValue("sc1").subscriptionEnd = System.currentTimeMillis() / 1000.0 - 86_400
        val activity = openSchoolAsBruno()
        activity.findViewById<Button>(ViewIds.createClassroomButton).performClick()
        AppRun.waitFor { "The school's subscription has expired." in AppRun.texts(activity) }
        // The refusal is shown in place, and the top fragment is still the school page.
        assertTrue(Education.top(activity) is SchoolFragment)
    }
}
