/*
 * Tests of a read-aloud's page. alicesReadAloud seeds the server with a quote, a one-second upload
 * and a read-aloud record of it. The test opens that page in TabbarMainActivity and drives its
 * ReadAloudCell: play, page button, privacy and delete, in that order, on the same cell. Popups
 * and dialogs are found through the window manager's views (windows, findList) and Robolectric's
 * shown dialogs (clickText). The server is the one AppRun starts, with the audio book service
 * bound before each test.
 */
package com.garvira.android.features.readaloud

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garvira.android.AppRun
import com.garvira.android.R
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.tabbar.TabbarMainActivity
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubserver.AudioRoutes
import stubserver.GarviraServer
import stubserver.QuoteRecord
import stubserver.ReadAloudRecord

/** Read-alouds: the page the routes open, its cell's playing, page, privacy and delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ReadAloudTest {
    /**
     * Assigned per test in setUp and stopped in tearDown.
     */
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        // Bound before any activity starts, so playback from the cell has the service to use.
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() = server.stop()

    /** A one-second recording by alice of a sentence of Pride and Prejudice, as the server holds one uploaded. */
    private fun alicesReadAloud(): ReadAloudRecord {
        // Every id comes from newId, so a call never reuses an earlier quote or read-aloud id.
        val data = server.data
        // The quote sits at sentence 3 of f1 and is stored before the read-aloud that points to
        // it.
        val quote = QuoteRecord(data.newId("q"), "f1", 3).also { data.quotes[it.id] = it }
        val uuid = java.util.UUID.randomUUID().toString()
        // A fresh UUID keys the upload; u1 owns it and its file is a one-second WAV.
        data.uploads[uuid] = "u1"
        data.uploadFiles[uuid] = AudioRoutes.wav(1)
        // The phone's audio output: the shadow player knows the recording's length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("${data.baseUrl}uploads/$uuid"), ShadowMediaPlayer.MediaInfo(1000, 0))
        val content = JsonParser.parseString("""{"type":"audio","uuid":"$uuid"}""")
        // The quote's id fills two of the record's fields and its privacy starts as EVERYBODY; the
        // record is stored under its own id before it is returned.
        return ReadAloudRecord(data.newId("ra"), "f1", "u1", "My first page", quote.id, quote.id, content, "EVERYBODY").also { data.readAlouds[it.id] = it }
    }

    /**
     * Looks up [id] inside the page's ReadAloudCell; with no cell on screen the lookup throws.
     */
    private fun <T : View> TabbarMainActivity.cellView(id: Int): T = findViewById<ReadAloudCell>(R.id.readAloudCell).findViewById(id)

    /**
     * One walk through the cell, in order: play, open the reader from the page button, set privacy
     * to only me, and delete with confirmation.
     */
    @Test fun theReadAloudPagePlaysOpensTheReaderAtItsPageChangesPrivacyAndDeletes() {
        val readAloud = alicesReadAloud()
        val tabs = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        // Sign-in comes after the activity is set up and before the read-aloud opens.
        AppRun.signIn("alice", "alice-pass1")
        tabs.openReadAloud(readAloud.id, null)
        // Waits for the title and for the page button, which must be visible before the later
        // taps.
        AppRun.waitFor { "My first page" in AppRun.texts(tabs) && tabs.cellView<View>(R.id.page_number_button).visibility == View.VISIBLE }

        // Play: the recording is prepared and starts, counting its second.
        val audio = tabs.cellView<ViewGroup>(R.id.audioView)
        // The play control is the audio view's first child.
        audio.getChildAt(0).performClick()
        // The time label must end in " / 00:01", the one-second length from the registered media
        // info.
        AppRun.waitFor { AppRun.texts(tabs).any { it.endsWith(" / 00:01") } }

        // Its page opens the reader at the read-aloud's sentence.
        tabs.cellView<View>(R.id.page_number_button).performClick()
        // The page button starts ReaderActivity; only the started intent is checked.
        val reader = shadowOf(tabs).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, reader.component?.className)

        // Privacy: only alice.
        tabs.cellView<ViewGroup>(R.id.privacyIndicator).findViewById<View>(app.resources.ViewIds.privacyButton).performClick()
        // clickText returns false until a shown dialog holds the privacyMe text, so the wait
        // retries until the options are up and then clicks once.
        AppRun.waitFor { clickText(tabs.getString(app.resources.StringIds.privacyMe)) }
        // Reads privacy from the very record stored in server.data, so the wait passes when the
        // server changes that instance.
        AppRun.waitFor { readAloud.privacy == "ME" }

        // Delete, confirmed.
        tabs.cellView<View>(R.id.more_button).performClick()
        lateinit var menu: android.widget.ListView
        // menu is assigned inside the wait from the first window holding a menu list; the wait
        // ends only once one is found.
        AppRun.waitFor { windows().firstNotNullOfOrNull { findList(it) }?.also { menu = it } != null }
        // The delete item is found by its MenuItem id rather than its position. No row view is
        // passed, only the position.
        menu.performItemClick(null, (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as android.view.MenuItem).itemId == R.id.action_delete_read_aloud }, 0)
        // Waits for the confirmation to be an AlertDialog before its positive button is pressed.
        AppRun.waitFor { ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor { readAloud.id !in server.data.readAlouds }
    }

    /** The views of the app's windows (popups among them), as the window manager holds them. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<View> {
        // Reaches WindowManagerGlobal's singleton by reflection, since popups do not appear among
        // the activity's own views.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        // Copies mViews with toList, so windows added or removed during a search do not change the
        // list being walked.
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>).toList()
    }

    /**
     * Depth-first search for a ListView whose adapter is non-empty and whose first item is a
     * MenuItem, the shape of the more menu's list. A matching ListView is returned without
     * searching inside it.
     */
    private fun findList(view: View): android.widget.ListView? = when (view) {
        is android.widget.ListView -> view.takeIf { it.adapter != null && it.adapter.count > 0 && it.adapter.getItem(0) is android.view.MenuItem }
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    /** Clicks the view (or its clickable parent) whose text is [text] in a shown dialog; whether one was found. */
    private fun clickText(text: String): Boolean {
        // Depth-first, exact text match on the whole string.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        // Searches the decor views of every shown dialog and returns false when none holds the
        // text.
        val found = ShadowDialog.getShownDialogs().firstNotNullOfOrNull { find(it.window!!.decorView) } ?: return false
        var target: View? = found
        // Climbs to the nearest clickable ancestor. With none, the text view itself is clicked.
        while (target != null && !target.isClickable) target = target.parent as? View
        (target ?: found).performClick()
        return true
    }
}
