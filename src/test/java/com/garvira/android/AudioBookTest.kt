package com.garvira.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.login.SimonSchusterIsbnRedirectActivity
import com.garvira.android.flux.states.AudioBookPlayerState.Status
import com.garvira.android.tabbar.TabbarMainActivity
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubserver.GarviraServer

/** Audiobooks: the ISBN link opens the player, which plays through AudioBookService against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AudioBookTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() {
        server.stop()
        org.koin.core.context.stopKoin()
    }

    private val player get() = AppRun.store.state.audioBookPlayer

    private fun startApp(): TabbarMainActivity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()

    /** Signs alice in (owning the audiobook f4) and follows the ISBN link to the player. */
    private fun openPlayerFromIsbnLink(): ActivityController<AudioBookActivity> {
        AppRun.signIn("alice", "alice-pass1")
        server.data.users.getValue("u1").purchases += "f4"
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("garvira://books/isbn/9782070000004"))
        Robolectric.buildActivity(SimonSchusterIsbnRedirectActivity::class.java, link).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        AppRun.waitFor { generateSequence { app.nextStartedActivity }.firstOrNull { it.component?.className == AudioBookActivity::class.java.name }?.also { intent = it } != null }
        return Robolectric.buildActivity(AudioBookActivity::class.java, intent).setup()
    }

    /** Lets the player's clock run, as time passes on a phone. */
    private fun play(until: () -> Boolean) = try { AppRun.waitFor {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        until()
    } } catch (e: IllegalStateException) { println("DEBUG player=$player seg=${AppRun.store.state.segmentations}"); throw e }

    @Test fun anAudiobookPlaysFromItsIsbnLinkPausesSkipsAndPingsWhereItStopped() {
        startApp()
        val activity = openPlayerFromIsbnLink().get()
        play { player.status == Status.PLAYING }
        assertTrue("Twenty Thousand Leagues Under the Seas" in AppRun.texts(activity))
        activity.findViewById<android.view.View>(R.id.btn_play_pause).performClick()
        play { player.status == Status.PAUSED }
        activity.findViewById<android.view.View>(R.id.btn_fast_forward).performClick()
        play { (player.positionMs ?: 0) >= 30_000 }
        activity.findViewById<android.view.View>(R.id.btn_play_pause).performClick()
        play { player.status == Status.PLAYING }
        activity.findViewById<android.view.View>(R.id.btn_play_pause).performClick()
        // Pausing pings where it stopped; the server keeps it for the next start.
        AppRun.waitFor { (server.data.audioPings["u1/f4"]?.second ?: 0.0) >= 30.0 }
        assertEquals("a1", server.data.audioPings.getValue("u1/f4").first)
    }

    @Test fun theChapterListPlaysTheChapterPickedAndTheSleepTimerStopsAtTheChaptersEnd() {
        startApp()
        val activity = openPlayerFromIsbnLink().get()
        play { player.status == Status.PLAYING }
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_item_show_chapters, 0)
        val tocIntent = shadowOf(activity).nextStartedActivity
        val toc = Robolectric.buildActivity(com.garvira.android.features.audiobook.AudioBookTocActivity::class.java, tocIntent).setup().get()
        val chapters = toc.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.widget.ListView
        assertEquals(listOf("Chapter 1", "Chapter 2"), AppRun.texts(toc))
        shadowOf(chapters).performItemClick(1)
        play { player.currentPlayingIndex == 1 && player.status == Status.PLAYING }
        assertTrue(toc.isFinishing)

        activity.findViewById<android.view.View>(R.id.btn_standby).performClick()
        AppRun.waitFor { clickText("At the end of the chapter") }
        play { player.standby == com.garvira.android.flux.states.AudioBookPlayerState.StandbyState.StandbyOption.CHAPTERS_END }
        // The button counts down what is left of the 20 s chapter.
        assertTrue(activity.findViewById<android.widget.TextView>(R.id.btn_standby).text.startsWith("00:"))
    }

    /** Clicks the shown view (or its clickable parent) whose text is [text], in any window; whether one was found. */
    private fun clickText(text: String): Boolean {
        fun find(view: android.view.View): android.view.View? = when {
            view is android.widget.TextView && view.text.toString() == text -> view
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        val found = org.robolectric.shadows.ShadowDialog.getShownDialogs().firstNotNullOfOrNull { find(it.window!!.decorView) } ?: return false
        var target: android.view.View? = found
        while (target != null && !target.isClickable) target = target.parent as? android.view.View
        (target ?: found).performClick()
        return true
    }

    @Test fun aNewStartResumesFromTheServersLastPing() {
        // Where a listening on another start stopped: 12 s into the second chapter.
        server.data.audioPings["u1/f4"] = Triple("a2", 12.0, stubserver.now())
        startApp()
        val activity = openPlayerFromIsbnLink().get()
        play { player.status == Status.PLAYING }
        assertEquals(1, player.currentPlayingIndex)
        assertTrue((player.positionMs ?: 0) >= 12_000)
        assertTrue("Chapter 2 of 2" in AppRun.texts(activity))
    }

    @Test fun theTabBarsMiniPlayerShowsWhileTheBookIsActiveAndPausesIt() {
        val tabs = startApp()
        val mini = tabs.findViewById<android.view.View>(R.id.audioBookMiniPlayer)
        assertEquals(android.view.View.GONE, mini.visibility)
        openPlayerFromIsbnLink().pause().stop().destroy()
        play { player.status == Status.PLAYING }
        AppRun.waitFor { mini.visibility == android.view.View.VISIBLE }
        assertTrue("Twenty Thousand Leagues Under the Seas" in AppRun.texts(tabs))
        mini.findViewById<android.view.View>(R.id.miniPlayerPlayPause).performClick()
        play { player.status == Status.PAUSED }
    }
}
