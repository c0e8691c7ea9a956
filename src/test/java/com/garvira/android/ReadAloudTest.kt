package com.garvira.android

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.requests.AudioRequests
import com.garvira.android.models.AudioContent
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyValue
import com.garvira.android.tabbar.TabbarMainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.util.DataSource
import stubserver.AudioRoutes
import stubserver.GarviraServer
import stubserver.QuoteRecord

/** Read-alouds: a recording posted on a quote, then its page (the read-aloud cell): play, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ReadAloudTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() {
        server.stop()
        org.koin.core.context.stopKoin()
    }

    /** Bruno posts a recording of the first sentence of Pride and Prejudice through the app's request; its id. */
    private fun postReadAloud(): String {
        val quote = QuoteRecord(server.data.newId("q"), "f1", 0).also { server.data.quotes[it.id] = it }
        // What the microphone recorded, as the device leaves it in a file.
        val recording = File(RuntimeEnvironment.getApplication().cacheDir, "read-aloud.m4a").apply { writeBytes(AudioRoutes.wav(2)) }
        AppRun.store.dispatch(ReadAloudsRequests.Upload(AudioContent.ReadAloud(filename = recording.path, formId = "f1",
            text = "The opening line", startQuoteId = quote.id, endQuoteId = quote.id,
            postingContext = PostingContext.Global(PrivacyValue.EVERYBODY)), AudioRequests.From.READER))
        AppRun.waitFor { server.data.readAlouds.isNotEmpty() }
        return server.data.readAlouds.keys.single()
    }

    @Test fun aPostedReadAloudOpensOnItsPagePlaysBackAndIsDeleted() {
        val tabs = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("bruno", "bruno-pass1")
        val id = postReadAloud()
        tabs.openReadAloud(id, null)
        AppRun.waitFor { "The opening line" in AppRun.texts(tabs) }
        assertTrue("Bruno Keller" in AppRun.texts(tabs))

        // The phone's media player is told the recording's length; it plays the server's copy.
        val url = "${server.baseUrl}uploads/${server.data.readAlouds.getValue(id).content.asJsonObject.get("uuid").asString}"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(2000, 0))
        val cell = tabs.findViewById<View>(R.id.readAloudCell)
        val audio = cell.findViewById<com.garvira.android.ui.AudioView>(R.id.audioView)
        (audio.getChildAt(0)).performClick()
        AppRun.waitFor { AppRun.texts(tabs).any { it.endsWith("/00:02") } }

        cell.findViewById<View>(R.id.more_button).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_delete_read_aloud))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.waitFor { server.data.readAlouds.isEmpty() }
    }
}
