package com.garvira.android.features.education

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.garvira.android.AppRun
import com.garvira.android.R
import com.garvira.android.extensions.openCourse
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

    @Test fun aTeacherSeesTheCourseWithItsTabs() {
        val activity = open("bruno", "co1")
        val texts = AppRun.texts(activity)
        assertTrue(texts.toString(), listOf("Books", "Students", "Statistics").all { it in texts })
    }

    @Test fun theStatisticsTabShowsTheClasssReading() {
        server.data.readings += ReadingRecord("u3", "f2", java.time.LocalDate.now().toString(), 14, 1800.0)
        val activity = open("bruno", "co1", CourseFragment.Tab.STATISTICS)
        AppRun.waitFor { AppRun.store.state.courses.stats["co1"] != null }
        // The pickers' first rows: every student, every book.
        AppRun.waitFor { "All students" in AppRun.texts(activity) && "All books" in AppRun.texts(activity) }
    }

    @Test fun aStudentAsksToJoin() {
        val activity = open("chloe", "co2")
        AppRun.waitFor { "Request to join" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Request to join")
        AppRun.waitFor { server.data.invitations.values.any { it.type == "course-request" && it.courseId == "co2" && it.fromUserId == "u3" } }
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
}
