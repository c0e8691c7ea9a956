package com.garvira.android.features.education

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.garvira.android.AppRun
import com.github.mikephil.charting.charts.LineChart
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
import stubserver.UserRecord
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.garvira.android.features.schools.SchoolFragment
import app.resources.ViewIds
import com.garvira.android.components.FormField
import com.garvira.android.extensions.openSchool
import com.garvira.android.extensions.openUser
import com.garvira.android.features.courses.CreateClassroomFragment
import com.garvira.android.features.group.activities.AddMembersActivity
import com.garvira.android.features.user.activities.UserAddBookActivity
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.requests.SchoolRequests
import org.robolectric.Shadows.shadowOf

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
        // The school's subscription runs for a day (the seed's school has none, so its courses answer 402).
        server.data.schools.getValue("sc1").subscriptionEnd = stubserver.now() + 86_400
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
        // Chloé read f2 for 30 minutes yesterday.
        server.data.readings += ReadingRecord("u3", "f2", java.time.LocalDate.now(java.time.ZoneOffset.UTC).minusDays(1).toString(), 14, 1800.0)
        val activity = open("bruno", "co1", CourseFragment.Tab.STATISTICS)
        // The tab's activity chart plots her 30 minutes of reading.
        val chart = activity.findViewById<LineChart>(R.id.activityChart)
        AppRun.waitFor { chart.data?.dataSets?.any { it.label == "Reading time (min)" && it.yMax == 30f } == true }
    }

    @Test fun aStudentAsksToJoin() {
        val activity = open("chloe", "co2")
        AppRun.waitFor { "Request to join" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Request to join")
        AppRun.waitFor { server.data.invitations.values.any { it.type == "course-request" && it.courseId == "co2" && it.fromUserId == "u3" } }
        // The same button now withdraws the request, then offers to ask again.
        AppRun.waitFor { "Cancel request" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Cancel request")
        AppRun.waitFor { server.data.invitations.values.none { it.type == "course-request" && it.fromUserId == "u3" } }
        AppRun.waitFor { "Request to join" in AppRun.texts(activity) }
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

    /** The path, the teacher's part: Bruno creates a class in his school, opens it, adds a book and a student. */
    @Test fun aTeacherCreatesAClassInHisSchoolAndAddsABookAndAStudent() {
        server.data.addUser(UserRecord("u9", "david", "David", "Petit", "david@example.org", "david-pass1", "student",
            stubserver.Data.featuresFor("student"), mutableListOf(server.data.termsOfUseVersion)))
        server.data.schools.getValue("sc1").studentIds += "u9"
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("bruno", "bruno-pass1")
        // His school's page, as the feed brings the school (this build's publisher type fetches no school alone).
        AppRun.store.dispatch(SchoolRequests.BatchFetch(listOf("sc1")))
        AppRun.waitFor { AppRun.store.state.schools.schools["sc1"] != null }
        activity.openSchool("sc1")
        AppRun.waitFor { "Lycée Victor Hugo" in AppRun.texts(activity) }
        activity.findViewById<Button>(ViewIds.createClassroomButton).performClick()
        AppRun.waitFor { Education.top(activity) is CreateClassroomFragment }
        val form = Education.top(activity)
        form.requireView().findViewById<FormField>(R.id.classroomName).input.setText("Terminale B, Theatre")
        Education.menu(form, R.id.saveMenuItem)
        AppRun.waitFor { server.data.courses.values.any { it.name == "Terminale B, Theatre" } }
        val course = server.data.courses.values.single { it.name == "Terminale B, Theatre" }
        // Back on the school's page, its classes list the new one.
        AppRun.waitFor { Education.top(activity) is SchoolFragment }
        Education.selectTab(Education.top(activity), "Classes")
        AppRun.waitFor { "Terminale B, Theatre" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Terminale B, Theatre")
        AppRun.waitFor { Education.top(activity) is CourseFragment && listOf("Books", "Students").all { it in AppRun.texts(activity) } }
        val page = Education.top(activity)
        // A book, through the add-a-book screen the menu starts.
        AppRun.waitFor { Education.menu(page, R.id.action_add_book) }
        val addBook = Robolectric.buildActivity(UserAddBookActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        addBook.findViewById<SearchView>(R.id.searchView).setQuery("Pride", false)
        AppRun.waitFor { "Pride and Prejudice" in AppRun.texts(addBook) }
        Education.tap(addBook.window.decorView, "Pride and Prejudice")
        AppRun.waitFor { "f1" in course.formIds }
        // A student of the school, through the add-students screen.
        AppRun.waitFor { Education.menu(page, R.id.action_add_members) }
        val addMembers = Robolectric.buildActivity(AddMembersActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        addMembers.findViewById<SearchView>(R.id.searchView).setQuery("David", false)
        AppRun.waitFor { "David Petit" in AppRun.texts(addMembers) }
        Education.tap(addMembers.window.decorView, "David Petit")
        addMembers.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_add_selected, 0)
        AppRun.waitFor { "u9" in course.studentIds }
    }

    /** The student's part: Chloé joins a class with its student code from her Classes tab, then opens it. */
    @Test fun aStudentJoinsAClassWithItsCodeAndSeesIt() {
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("chloe", "chloe-pass1")
        activity.openUser("u3", UserFragment.UserTab.COURSES)
        AppRun.waitFor { "Join a class with a code" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Join a class with a code")
        val dialog = Education.latestDialog() as AlertDialog
        Education.all(dialog.window!!.decorView).filterIsInstance<EditText>().single().setText("STUDY-CO2")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor { "u3" in server.data.courses.getValue("co2").studentIds }
        activity.openUser("u3", UserFragment.UserTab.COURSES)
        AppRun.waitFor { "Première C, Poetry" in AppRun.texts(activity) }
        Education.tap(activity.window.decorView, "Première C, Poetry")
        AppRun.waitFor { Education.top(activity) is CourseFragment && listOf("Books", "Students").all { it in AppRun.texts(activity) } }
    }

    /** Bruno adds a book to his class: he is told his students lack it and offered its page, where he may buy it. */
    @Test fun aTeacherWhoAddsABookToAClassIsOfferedToBuyIt() {
        val tabs = Robolectric.buildActivity(TabbarMainActivity::class.java).setup()
        val activity = tabs.get()
        AppRun.signIn("bruno", "bruno-pass1")
        activity.openCourse("co1")
        AppRun.waitFor { "Seconde B, French literature" in AppRun.texts(activity) }
        AppRun.waitFor { Education.menu(Education.top(activity), R.id.action_add_book) }
        val adding = Robolectric.buildActivity(UserAddBookActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val addBook = adding.get()
        addBook.findViewById<SearchView>(R.id.searchView).setQuery("Time", false)
        AppRun.waitFor { "The Time Machine" in AppRun.texts(addBook) }
        Education.tap(addBook.window.decorView, "The Time Machine")
        // The add-a-book screen closes, and the class's page comes back.
        adding.pause().stop().destroy()
        tabs.pause().resume()
        AppRun.waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true && activity.getString(R.string.teacherBuyBookTitle) in Education.dialogTexts() }
        assertTrue("f3" in server.data.courses.getValue("co1").formIds)
        (Education.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor { Education.top(activity) is com.garvira.android.features.book.BookFragment && "The Time Machine" in AppRun.texts(activity) }
    }

    @Test fun aTeacherRenamesTheClass() {
        val activity = open("bruno", "co1")
        AppRun.waitFor { Education.menu(Education.top(activity), R.id.action_edit_course) }
        AppRun.waitFor { Education.top(activity) is CreateClassroomFragment }
        val form = Education.top(activity)
        AppRun.waitFor { form.requireView().findViewById<FormField>(R.id.classroomName).input.text.toString() == "Seconde B, French literature" }
        form.requireView().findViewById<FormField>(R.id.classroomName).input.setText("Seconde B, Drama")
        Education.menu(form, R.id.saveMenuItem)
        AppRun.waitFor { server.data.courses.getValue("co1").name == "Seconde B, Drama" }
    }

    @Test fun aTeacherUnarchivesTheClass() {
        server.data.courses.getValue("co1").archived = true
        val activity = open("bruno", "co1")
        AppRun.waitFor { Education.menu(Education.top(activity), R.id.action_unarchive_course) }
        (Education.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor { !server.data.courses.getValue("co1").archived }
    }

    @Test fun aTeacherDeletesTheClass() {
        val activity = open("bruno", "co2")
        AppRun.waitFor { Education.menu(Education.top(activity), R.id.action_delete_course) }
        (Education.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor { "co2" !in server.data.courses }
    }

    /** Taps the first menu button shown on the course's [tab] and picks [item] in the popup it opens. */
    private fun removeFromTab(tab: CourseFragment.Tab, shown: String, item: String) {
        val activity = open("bruno", "co1", tab)
        AppRun.waitFor { shown in AppRun.texts(activity) }
        Education.all(activity.window.decorView).first { it.id == R.id.menuButton && it.isShown }.performClick()
        Education.pickInPopup(item)
        AppRun.waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        (Education.latestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test fun aTeacherRemovesABookFromTheClass() {
        removeFromTab(CourseFragment.Tab.BOOKS, "Le Tour du monde en quatre-vingts jours", "Remove the book")
        AppRun.waitFor { "f2" !in server.data.courses.getValue("co1").formIds }
    }

    @Test fun aTeacherRemovesAStudentFromTheClass() {
        removeFromTab(CourseFragment.Tab.STUDENTS, "Chloé Durand", "Remove")
        AppRun.waitFor { "u3" !in server.data.courses.getValue("co1").studentIds }
    }
}
