/*
 * Delivers a file to the import screen, either as a view intent from another app or through the
 * screen's file picker, and checks the upload on the server that the MiscRun.App rule supplies.
 * Uploads are found by uploader id in server.data.forms, read under that map's lock. The picker's
 * allowed types differ by the signed-in user.
 */
package com.garvira.android.features.importBook

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import app.resources.ViewIds
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.garvira.android.extensions.setCourseId
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ImportBookTest {
    /**
     * The rule owns the server for each test, and the server property reads it through this getter
     * on every access.
     */
    @get:Rule val app = MiscRun.App()
    private val server get() = app.server

    @Before fun setUp() {
        // A tab bar activity is set up before each test; its controller isn't kept.
        Robolectric.buildActivity(TabbarMainActivity::class.java).setup()
    }

    private fun epub(): Uri {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "Moby Dick.epub")
        // Writes four fixed bytes followed by a text tag into the cache file, replacing any
        // earlier contents.
        file.writeBytes(byteArrayOf(0x50, 0x4b, 0x03, 0x04) + "mimetypeapplication/epub+zip".toByteArray())
        return Uri.fromFile(file)
    }

    /**
     * Returns the ids of forms whose uploaderId matches, read while holding server.data's lock.
     */
    private fun uploadsOf(userId: String) = synchronized(server.data) { server.data.forms.values.filter { it.uploaderId == userId }.map { it.id } }

    @Test fun anEpubSharedByAnotherAppIsUploadedAndOffered() {
        AppRun.signIn("alice", "alice-pass1")
        // ACTION_VIEW with the epub type, addressed to ImportBookActivity by class, as a shared
        // file would arrive.
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(epub(), "application/epub+zip")
            .setClass(RuntimeEnvironment.getApplication(), ImportBookActivity::class.java)
        val activity = Robolectric.buildActivity(ImportBookActivity::class.java, intent).setup().get()
        // The upload must reach the server first; the dialog and the progress bar are checked
        // after it.
        AppRun.waitFor { uploadsOf("u1").isNotEmpty() }
        AppRun.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Open the book", dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).text)
        // Once the dialog shows, the upload bar must read 100.
        assertEquals(100, activity.findViewById<android.widget.ProgressBar>(ViewIds.uploadingProgressBar).progress)
    }

    @Test fun aTeacherPicksAFileAndItJoinsTheCourse() {
        AppRun.signIn("bruno", "bruno-pass1")
        // The course id travels on the intent, and co1's formIds are checked for the upload at the
        // end of the test.
        val intent = Intent(RuntimeEnvironment.getApplication(), ImportBookActivity::class.java).apply { setCourseId("co1") }
        val activity = Robolectric.buildActivity(ImportBookActivity::class.java, intent).setup().get()
        activity.findViewById<Button>(ViewIds.chooseButton).performClick()
        // Robolectric records the picker intent instead of launching it; receiveResult below
        // answers it with the file's Uri.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        assertTrue("application/pdf" in picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(epub()))
        AppRun.waitFor { uploadsOf("u2").isNotEmpty() }
        // single() requires exactly one upload by u2.
        val formId = uploadsOf("u2").single()
        // The uploaded form must also appear in co1's formIds.
        AppRun.waitFor { synchronized(server.data) { formId in server.data.courses["co1"]!!.formIds } }
    }

    @Test fun aStudentMayPickOnlyEpubs() {
        AppRun.signIn("chloe", "chloe-pass1")
        val activity = Robolectric.buildActivity(ImportBookActivity::class.java).setup().get()
        activity.findViewById<Button>(ViewIds.chooseButton).performClick()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Compared as an exact list: this user's picker allows epub and nothing else, while the
        // teacher's picker above includes pdf.
        assertEquals(listOf("application/epub+zip"), picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
    }
}
