package com.garvira.android.features.education

import android.content.DialogInterface
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import com.garvira.android.AppRun
import com.garvira.android.R
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openSchool
import com.garvira.android.extensions.openUser
import com.garvira.android.components.FormField
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.actions.AuthActions
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.CourseRecord
import stubserver.GarviraServer
import stubserver.InvitationRecord
import stubserver.ReadingRecord

/** A course's page: its tabs, the teacher's actions, the students' join requests and codes. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CourseTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
        // A class of Bruno's that Chloé is not in yet.
        server.data.courses["co2"] = CourseRecord("co2", "sc1", "Première C, Poetry", mutableSetOf("u2"), mutableSetOf(), mutableListOf("f1"), "TEACH-CO2", "STUDY-CO2")
    }

    @After fun tearDown() = Education.stop(server)

    private fun open(user: String, courseId: String, tab: CourseFragment.Tab? = null): TabbarMainActivity {
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn(user, "$user-pass1")
        activity.openCourse(courseId, tab)
        val name = server.data.courses.getValue(courseId).name
        AppRun.waitFor { name in AppRun.texts(activity) }
        return activity
    }

    @Test fun aTeacherSeesTheCourseWithItsBooksAndStudents() {
        val activity = open("bruno", "co1")
        val texts = AppRun.texts(activity)
        assertTrue(texts.toString(), listOf("Books", "Students", "Statistics").all { it in texts })
        val course = Education.top(activity)
        Education.selectTab(course, "Books")
        AppRun.waitFor { "Le Tour du monde en quatre-vingts jours" in AppRun.texts(activity) }
        Education.selectTab(course, "Students")
        AppRun.waitFor { "Chloé Durand" in AppRun.texts(activity) }
    }

    @Test fun theStatisticsTabShowsTheClasssReading() {
        server.data.readings += ReadingRecord("u3", "f2", java.time.LocalDate.now().toString(), 14, 1800.0)
        val activity = open("bruno", "co1", CourseFragment.Tab.STATISTICS)
        AppRun.waitFor { AppRun.store.state.courses.stats["co1"] != null }
        AppRun.waitFor { "Reading time" in AppRun.texts(activity) }
    }

    @Test fun aStudentAsksToJoin() {
        val activity = open("chloe", "co2")
        AppRun.waitFor { "Request to join" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Request to join")
        AppRun.waitFor { server.data.invitations.values.any { it.type == "course-request" && it.courseId == "co2" && it.fromUserId == "u3" } }
        AppRun.waitFor { "Cancel request" in AppRun.texts(activity) }
    }

    @Test fun aTeacherAcceptsAJoinRequest() {
        server.data.invitations["req1"] = InvitationRecord("req1", "course-request", "u3", courseId = "co2")
        val activity = open("bruno", "co2", CourseFragment.Tab.PENDING_INVITATIONS)
        AppRun.waitFor { "Chloé Durand" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Chloé Durand")
        (Education.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor { "u3" in server.data.courses.getValue("co2").studentIds }
    }

    @Test fun aTeacherShowsTheStudentCodeAndArchivesTheCourse() {
        val activity = open("bruno", "co1")
        val course = Education.top(activity)
        AppRun.waitFor { Education.menu(course, R.id.action_show_student_code) }
        AppRun.waitFor { Education.dialogTexts().any { "STUDY-CO1" in it } }
        Education.latestDialog().dismiss()
        Education.menu(course, R.id.action_archive_course)
        (Education.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor { server.data.courses.getValue("co1").archived }
        AppRun.waitFor { "This class has been archived." in AppRun.texts(activity) }
    }

    /** The whole path: Bruno creates a class in his school; Chloé joins with its code; both see it. */
    @Test fun aTeacherCreatesAClassAndAStudentJoinsWithTheCode() {
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("bruno", "bruno-pass1")
        AppRun.store.dispatch(com.garvira.android.flux.requests.SchoolRequests.BatchFetch(listOf("sc1")))
        AppRun.waitFor { AppRun.store.state.schools.schools["sc1"] != null }
        activity.openSchool("sc1")
        AppRun.waitFor { activity.findViewById<Button>(R.id.createClassroomButton)?.isShown == true }
        activity.findViewById<Button>(R.id.createClassroomButton).performClick()
        AppRun.waitFor { Education.top(activity).view?.findViewById<FormField>(R.id.classroomName) != null }
        val form = Education.top(activity)
        form.requireView().findViewById<FormField>(R.id.classroomName).input.setText("Première A, History")
        Education.menu(form, R.id.saveMenuItem)
        AppRun.waitFor { server.data.courses.values.any { it.name == "Première A, History" } }
        val created = server.data.courses.values.first { it.name == "Première A, History" }

        AppRun.store.dispatch(AuthActions.Logout(deleteToken = false, canRequestLogin = false))
        AppRun.waitFor { AppRun.store.state.currentUser == null }
        AppRun.signIn("chloe", "chloe-pass1")
        activity.openUser("u3", UserFragment.UserTab.COURSES)
        AppRun.waitFor { "Join a class with a code" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Join a class with a code")
        val dialog = Education.latestDialog() as AlertDialog
        Education.all(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(created.studentCode)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor { "u3" in server.data.courses.getValue(created.id).studentIds }
        activity.openCourse(created.id)
        AppRun.waitFor { Education.top(activity) is CourseFragment && "Première A, History" in AppRun.texts(activity) }
        assertTrue(listOf("Books", "Students").all { it in AppRun.texts(activity) })
    }
}
