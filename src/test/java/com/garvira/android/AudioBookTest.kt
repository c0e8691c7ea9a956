package com.garvira.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.garvira.android.assets.AssetsService
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.login.SimonSchusterIsbnRedirectActivity
import com.garvira.android.flux.states.AudioBookPlayerState.Status
import com.garvira.android.tabbar.TabbarMainActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack
import android.media.AudioTrack
import android.os.SystemClock
import stubserver.GarviraServer

/** Audiobooks: the ISBN link opens the player, which plays through AudioBookService against the stand-in server.
 * One test a class: each class is its own process, as each run of the app is (a second start of the
 * book in one process's statics left the player idle).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [PacedAudioTrack::class])
abstract class AudioBookRun {
    lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        MediaSessionService.install()
        AppRun.bindAudioBookService()
        // The WorkManager that androidx.startup gives the app on a phone (here in memory).
        val app = RuntimeEnvironment.getApplication()
        val configuration = androidx.work.Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor(configuration.taskExecutor), true))
    }

    @After fun tearDown() {
        assets?.onDestroy()
        server.stop()
    }

    val player get() = AppRun.store.state.audioBookPlayer

    fun startApp(): TabbarMainActivity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()

    /** Signs alice in (owning the audiobook f4) and follows the ISBN link to the player. */
    fun openPlayerFromIsbnLink(): ActivityController<AudioBookActivity> {
        AppRun.signIn("alice", "alice-pass1")
        server.data.users.getValue("u1").purchases += "f4"
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("garvira://books/isbn/9782070000004"))
        Robolectric.buildActivity(SimonSchusterIsbnRedirectActivity::class.java, link).setup()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val started = mutableListOf<Intent>()
        AppRun.waitFor { started += generateSequence { app.nextStartedActivity }; started.any { it.component?.className == AudioBookActivity::class.java.name } }
        // The book's page that the link opens under the player (it loads the book), then the player.
        started.filter { it.component?.className == com.garvira.android.ui.HostActivity::class.java.name }.forEach { Robolectric.buildActivity(com.garvira.android.ui.HostActivity::class.java, it).setup() }
        return Robolectric.buildActivity(AudioBookActivity::class.java, started.first { it.component?.className == AudioBookActivity::class.java.name }).setup()
    }

    var assets: AssetsService? = null
    var startId = 0

    /** What the system does with the app's calls to start AssetsService (Robolectric only records them): hands each to the one running service. */
    fun runAssetsService() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedService }.filter { it.component?.className == AssetsService::class.java.name }.forEach { intent ->
            val service = assets ?: Robolectric.buildService(AssetsService::class.java, intent).create().get().also { assets = it }
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /** What the system does with the queued work once its network constraint holds: it starts it. */
    fun runQueuedWork() {
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication()) as WorkManagerImpl
        AppRun.store.state.offline.pendingRequests.forEach { params ->
            work.getWorkInfosForUniqueWork(params.localId).get().filter { it.state == WorkInfo.State.ENQUEUED }.forEach { work.startWork(it.id.toString()) }
        }
    }

    /** Lets the player's clock run, as time passes on a phone, and the asset downloads it asks for. */
    fun play(timeoutMs: Long = 30_000, until: () -> Boolean) = try { AppRun.waitFor(timeoutMs) {
        runAssetsService()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        until()
    } } catch (e: IllegalStateException) { println("player: $player"); throw e }


    /** Clicks the shown view (or its clickable parent) whose text is [text], in any window; whether one was found. */
    fun clickText(text: String): Boolean {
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

}

class AudioBookTest : AudioBookRun() {
    @Test fun anAudiobookPlaysFromItsIsbnLinkAndPauses() {
        startApp()
        val activity = openPlayerFromIsbnLink().get()
        play { player.status == Status.PLAYING }
        assertTrue("Twenty Thousand Leagues Under the Seas" in AppRun.texts(activity))
        activity.findViewById<android.view.View>(R.id.btn_play_pause).performClick()
        play { player.status == Status.PAUSED }
    }
}

class AudioBookRotationTest : AudioBookRun() {
    @Test fun thePlayerComesBackAfterARotation() {
        startApp()
        val controller = openPlayerFromIsbnLink()
        play { player.status == Status.PLAYING }
        // Turning the phone recreates the activity: the player comes back in it.
        controller.recreate()
        play { "Twenty Thousand Leagues Under the Seas" in AppRun.texts(controller.get()) }
    }
}

class AudioBookChaptersTest : AudioBookRun() {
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
}

class AudioBookQuoteTest : AudioBookRun() {
    @Test fun thePlayersMenuSavesAQuoteOfWhatIsPlaying() {
        startApp()
        val activity = openPlayerFromIsbnLink().get()
        play { player.status == Status.PLAYING && (player.positionMs ?: 0) > 1_000 }
        activity.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_item_quote, 0)
        play { runQueuedWork(); synchronized(server.data) { server.data.quoteBookmarks["u1"].orEmpty().isNotEmpty() } }
        val quote = server.data.quotes.getValue(server.data.quoteBookmarks.getValue("u1").keys.single())
        // The first 10-second span of the first chapter.
        assertEquals("f4" to 0, quote.formId to quote.sentenceId)
    }
}

class AudioBookSeekAndSpeedTest : AudioBookRun() {
    @Test fun theThirtySecondButtonsAndThePlaybackSpeedSheetMoveAndSpeedThePausedBook() {
        startApp()
        val activity = openPlayerFromIsbnLink().get()
        // Fast forward stops at the chapter's end, which the player knows once it has the chapter.
        play { player.status == Status.PLAYING && (player.playerDurationMs ?: 0) > 0 }
        // Paused, the book stays where the buttons put it.
        activity.findViewById<android.view.View>(R.id.btn_play_pause).performClick()
        play { player.status == Status.PAUSED }
        val chapter = player.currentPlayingIndex
        val back = (player.positionMs!! - 30_000).coerceAtLeast(0)
        activity.findViewById<android.view.View>(R.id.btn_rewind).performClick()
        play { kotlin.math.abs(player.positionMs!! - back) < 1_000 }
        activity.findViewById<android.view.View>(R.id.btn_fast_forward).performClick()
        play { player.currentPlayingIndex == chapter && kotlin.math.abs(player.positionMs!! - (back + 30_000).coerceAtMost(player.playerDurationMs!!)) < 1_000 }

        activity.findViewById<android.view.View>(R.id.btn_options).performClick()
        lateinit var slider: com.google.android.material.slider.Slider
        AppRun.waitFor { org.robolectric.shadows.ShadowDialog.getShownDialogs().firstNotNullOfOrNull { it.findViewById<com.google.android.material.slider.Slider>(R.id.slider) }?.also { slider = it } != null }
        // The user drags the slider to 1.5 and lets go.
        slider.value = 1.5f
        @Suppress("UNCHECKED_CAST")
        val listeners = slider.javaClass.superclass.getDeclaredField("touchListeners").apply { isAccessible = true }.get(slider) as List<com.google.android.material.slider.Slider.OnSliderTouchListener>
        listeners.forEach { it.onStopTrackingTouch(slider) }
        play { player.playbackSpeed == 1.5f }
        AppRun.waitFor { activity.findViewById<android.widget.TextView>(R.id.btn_options).text.contains("1.5") }
    }
}

class AudioBookResumeTest : AudioBookRun() {
    @Test fun aNewStartOfTheAppResumesTheBookWhereTheServersLastPingLeftIt() {
        startApp()
        // Where alice stopped listening on another run of the app: 10 s into the second chapter.
        server.data.audioPings["u1/f4"] = Triple("a2", 10.0, System.currentTimeMillis() / 1000.0)
        openPlayerFromIsbnLink()
        play { player.status == Status.PLAYING }
        assertEquals(1, player.currentPlayingIndex)
        assertTrue(player.positionMs!! >= 10_000)
    }
}

class AudioBookMiniPlayerTest : AudioBookRun() {
    @Test fun theTabBarsMiniPlayerShowsWhileTheBookIsActiveAndPausesIt() {
        val tabs = startApp()
        val mini = tabs.findViewById<android.view.View>(R.id.audioBookMiniPlayer)
        assertEquals(android.view.View.GONE, mini.visibility)
        val full = openPlayerFromIsbnLink()
        play { player.status == Status.PLAYING }
        // Back from the full player to the tab bar: the book goes on playing.
        full.pause().stop().destroy()
        AppRun.waitFor { mini.visibility == android.view.View.VISIBLE }
        assertTrue("Twenty Thousand Leagues Under the Seas" in AppRun.texts(tabs))
        mini.findViewById<android.view.View>(R.id.miniPlayerPlayPause).performClick()
        play { player.status == Status.PAUSED }
    }
}


/**
 * The phone's audio output plays in time: its head moves with the clock while the track plays, never
 * past the frames written (Robolectric's counts each frame as played once written, so a book would
 * play as fast as the machine runs).
 */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var playedMs = 0L
    private var since = -1L

    @Implementation override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        val playing = track.playState == AudioTrack.PLAYSTATE_PLAYING
        if (playing && since < 0) since = now
        if (!playing && since >= 0) { playedMs += now - since; since = -1 }
        val written = super.getPlaybackHeadPosition()
        val timed = (playedMs + if (since < 0) 0 else now - since) * track.sampleRate / 1000
        if (timed <= written) return timed.toInt()
        // Out of frames: the head waits for the next ones.
        playedMs = written * 1000L / track.sampleRate; if (since >= 0) since = now
        return written
    }

    @Implementation override fun flush() {
        super.flush(); playedMs = 0; if (since >= 0) since = SystemClock.uptimeMillis()
    }
}

/**
 * What the phone's media session service does and Robolectric leaves out (its session manager is an
 * empty proxy): a session the app creates gets a controller binder that hands each command a
 * MediaController sends (play, pause, seek, custom commands...) to that session's callback.
 */
internal object MediaSessionService {
    private val callbackType = Class.forName("android.media.session.ISessionCallback")

    /** Sessions created from now on answer their controllers. */
    fun install() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(android.media.session.MediaSessionManager::class.java)
        android.media.session.MediaSessionManager::class.java.getDeclaredField("mService").apply { isAccessible = true }
            .set(manager, proxy(Class.forName("android.media.session.ISessionManager")) { method, args ->
                if (method.name == "createSession") session(args.first { callbackType.isInstance(it) }!!) else null
            })
    }

    private fun session(callback: Any): Any {
        val controller = proxy(Class.forName("android.media.session.ISessionController")) { method, args ->
            val target = when (method.name) {
                "skipToQueueItem" -> "onSkipToTrack"
                "sendCommand" -> "onCommand"
                "play", "pause", "stop", "next", "previous", "seekTo", "playFromMediaId" -> "on" + method.name.replaceFirstChar(Char::uppercase)
                "getPackageName" -> return@proxy RuntimeEnvironment.getApplication().packageName
                else -> return@proxy null
            }
            // The callback is told who sent the command: the caller's package, pid and uid.
            val forwarded = listOf(args[0], android.os.Process.myPid(), android.os.Process.myUid()) + args.drop(1)
            callbackType.methods.first { it.name == target && it.parameterCount == forwarded.size }.invoke(callback, *forwarded.toTypedArray())
            null
        }
        return proxy(Class.forName("android.media.session.ISession")) { method, _ -> if (method.name == "getController") controller else null }
    }

    private fun proxy(type: Class<*>, handle: (java.lang.reflect.Method, List<Any?>) -> Any?): Any {
        val binder = android.os.Binder()
        return java.lang.reflect.Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            when (method.name) {
                "asBinder" -> binder
                "equals" -> self === args?.get(0)
                "hashCode" -> System.identityHashCode(self)
                "toString" -> type.simpleName
                else -> handle(method, args?.toList().orEmpty()) ?: when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        }
    }
}
