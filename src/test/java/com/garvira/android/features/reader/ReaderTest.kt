/*
 * Robolectric tests of the reader on form f1. ReaderActivity is started from a TabbarMainActivity,
 * and its pages are framed from the asset the stub server hands out. The server is off the main
 * thread, so tests and waits read its data inside synchronized blocks. Every wait goes through
 * waitReading, which on each poll runs what the system would do (runSystem: AssetsService starts
 * and enqueued offline work) and moves the main looper's clock on. openReader signs alice in once
 * per test through the shared start activity. The helpers longPress, shows, tap and
 * recordAudioNote build selections, lookups and audio notes on top of it. ReaderDictionaryTest
 * reuses this class's rule, openReader, longPress and waitReading.
 */
package com.garvira.android.features.reader

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.audio.AudioPanelFragment
import app.auth.StatePersistence
import com.garvira.android.R
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.garvira.android.assets.AssetsService
import com.garvira.android.components.FormField
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.features.reader.activities.ReaderFeedActivity
import com.garvira.android.features.reader.activities.ReaderTocActivity
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.ui.FormDialogFragment
import com.garvira.android.ui.ReadingContextSelectorFragment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import pager.SentencePage

/**
 * The reader, opened from the start as the book page's "Read" opens it, on the seeded "Pride and
 * Prejudice" of the stand-in server: its pages are framed for real from the downloaded asset.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ReaderTest {
    /**
     * The rule owns the stub server; server reads it through the rule on each access.
     */
    @get:Rule val app = MiscRun.App()
    private val server get() = app.server
    /**
     * Created on the first AssetsService start and reused for the rest of the test, so later
     * starts reach the same service instance.
     */
    private var assetsService: ServiceController<AssetsService>? = null
    /**
     * Counts up with each startCommand, so every start gets a new start id.
     */
    private var startId = 0

    /**
     * What the phone's system does that Robolectric only records: the app's startService calls reach
     * AssetsService (the asset downloads), and the queued offline work (pings, annotations) runs
     * as the network is there.
     */
    private fun runSystem() {
        // Drains every started-service intent Robolectric has recorded. Intents for services other
        // than AssetsService are dropped without being run.
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != AssetsService::class.java.name) continue
            // The service is created once and then only given new commands.
            val service = assetsService ?: Robolectric.buildService(AssetsService::class.java).create().also { assetsService = it }
            service.withIntent(intent).startCommand(0, ++startId)
        }
        // The cast to WorkManagerImpl gives access to startWork, which runs a work item by its id.
        val workManager = WorkManager.getInstance(app) as WorkManagerImpl
        // Each pending offline request names a unique work by its localId; only works still
        // ENQUEUED are started, so running or finished ones are not started twice.
        AppRun.store.state.offline.pendingRequests.forEach { params ->
            workManager.getWorkInfosForUniqueWork(params.localId).get()
                .filter { it.state == WorkInfo.State.ENQUEUED }.forEach { workManager.startWork(it.id.toString()) }
        }
    }

    /** Waits for [condition] while the system runs and the clock goes on, printing what the reader holds when it times out. */
    internal fun waitReading(reader: ReaderActivity, condition: () -> Boolean) = try {
        // Each poll runs the system, moves the main looper 100 ms on, then checks [condition], so
        // delayed posts and timers in the reader come due between checks.
        AppRun.waitFor { runSystem(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); condition() }
    } catch (e: IllegalStateException) {
        // On timeout it prints the reader state and the texts shown, then rethrows the same
        // exception.
        val r = AppRun.store.state.reader
        println("== reader: form ${r.formId} seg ${r.segmentationId} ${r.navigationStack} assets ${r.assets.keys} pages ${reader.pages?.size} " +
            "item ${reader.view_pager.currentItem} search ${r.search} selection ${r.selection}\n== shows ${AppRun.texts(reader)}")
        throw e
    }

    /**
     * Shared by openReader calls within a test. recordAudioNote and
     * aPaidBookWithoutAccessOpensAtItsSampleOnly set it themselves, so openReader then skips
     * signing alice in.
     */
    private lateinit var start: TabbarMainActivity

    /** Signs alice in from the start and opens the form in the reader the way the book page's "Read" does. */
    internal fun openReader(): ActivityController<ReaderActivity> {
        // Only the first call of a test builds the tab activity and signs alice in. A second call,
        // such as the reopen after a restart, reuses both.
        if (!::start.isInitialized) {
            start = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
            AppRun.signIn("alice", "alice-pass1")
        }
        ReaderActivity.start(start, "f1")
        // ReaderActivity.start only records an intent on start; the reader is built from that
        // intent by hand.
        val controller = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(start).nextStartedActivity).setup()
        val reader = controller.get()
        // Ready means more than one framed page, a filled menu and the first sentence shown; tests
        // assume all three.
        waitReading(reader) { (reader.pages?.size ?: 0) > 1 && reader.menuItems.isNotEmpty() && shows(reader, "It is a truth") != null }
        return controller
    }

    /** The shown text view whose text starts with [prefix]. */
    internal fun shows(activity: android.app.Activity, prefix: String): TextView? = shows(activity.window.decorView, prefix)

    /**
     * Depth-first over shown views only: a view that is not shown is skipped along with its
     * subtree, so text on a hidden page or panel never matches.
     */
    private fun shows(root: View, prefix: String): TextView? {
        fun walk(view: View): TextView? = when {
            !view.isShown -> null
            view is TextView && view.text.startsWith(prefix) -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { walk(view.getChildAt(it)) }
            else -> null
        }
        return walk(root)
    }

    /** Taps the shown text that starts with [prefix]: the nearest view that takes the click. */
    private fun tap(root: View, prefix: String) {
        // Climbs from the text to the nearest view with a click listener. With none, the !! below
        // throws; with no text at all, error names the prefix.
        var view: View? = shows(root, prefix) ?: error("no \"$prefix\"")
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
    }

    /**
     * Assumes every page is a SentencePage; any other page type throws on the cast.
     */
    private fun page(reader: ReaderActivity, index: Int) = reader.pages!!.items[index] as SentencePage

    /**
     * The current sentence id in the store's navigation stack, or null while there is no position.
     */
    private fun position(): Int? = AppRun.store.state.reader.navigationStack.currentPosition?.sentenceId

    /**
     * Turns to page 1 and checks the page holds the server's sentences and that the ping reaches
     * the server. Then it checks that a rebuilt reader opens on the same page.
     */
    @Test fun aBookOpensTurnsAPagePingsItAndReopensThereAfterARestart() {
        val controller = openReader()
        val reader = controller.get()
        reader.view_pager.currentItem = 1
        val second = page(reader, 1).sentences.first()
        // The framed sentences are the server's: the page's first one has the server's id.
        assertTrue(server.data.forms.getValue("f1").sentences[second.sentenceId].startsWith(second.text!!.take(20)))
        waitReading(reader) { shows(reader, second.text!!) != null }
        // Ping keys start with the user and form, here u1/f1/. The pair's first value must be the
        // second page's first sentence id.
        waitReading(reader) { synchronized(server.data) { server.data.lastPings.any { (key, ping) -> key.startsWith("u1/f1/") && ping.first == second.sentenceId } } }

        // A new start of the reader reopens it where its last ping left it (StatePersistence keeps
        // the pings on disk only outside test builds, so the restart here is the reader's).
        assertEquals(second.sentenceId, AppRun.store.state.reader.archivedPings["seg-f1"]?.sentenceId)
        reader.finish()
        // Takes the first reader down through its lifecycle before the second opens, so the
        // reopened one cannot reuse its state.
        controller.pause().stop().destroy()
        // openReader reuses start, so alice is not signed in again.
        val again = openReader().get()
        waitReading(again) { again.view_pager.currentItem == 1 && shows(again, second.text!!) != null }
    }

    /** A paid book alice hasn't bought opens at its sample, the server's first sentences, and no further. */
    @Test fun aPaidBookWithoutAccessOpensAtItsSampleOnly() {
        // f3 is opened the way openReader opens f1, but alice has not bought it.
        start = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("alice", "alice-pass1")
        ReaderActivity.start(start, "f3")
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        waitReading(reader) { shows(reader, "The Time Traveller") != null }
        val pages = reader.pages!!.items.map { it as SentencePage }
        // distinct keeps the ids in page order, so the sample must be exactly sentences 0, 1 and 2
        // and nothing after them.
        assertEquals(listOf(0, 1, 2), pages.flatMap { page -> page.sentences.map { it.sentenceId } }.distinct())
    }

    /**
     * Searches for Michaelmas, expects a single hit on sentence 9 and a recent query, then taps
     * the result to move there.
     */
    @Test fun aSearchInsideTheBookFindsASentenceAndPickingItMovesThere() {
        val reader = openReader().get()
        val item = reader.menuItems.first { it.itemId == R.id.toolbar_action_search }
        item.expandActionView()
        (item.actionView as SearchView).setQuery("Michaelmas", true)
        waitReading(reader) { AppRun.store.state.reader.search.results.items.orEmpty().isNotEmpty() }
        assertEquals(listOf(9), AppRun.store.state.reader.search.results.items.orEmpty().map { it.sentence })
        assertEquals("Michaelmas", AppRun.store.state.reader.search.recentQueries.first())
        waitReading(reader) { shows(reader, "\"Why, my dear") != null }
        tap(reader.window.decorView, "\"Why, my dear")
        // Both the store's position and the page now on screen must hold sentence 9.
        waitReading(reader) { position() == 9 && page(reader, reader.view_pager.currentItem).sentences.any { it.sentenceId == 9 } }
    }

    /**
     * Sets the black theme and one text size up through the settings panel, then loads the
     * persisted state afresh to check both were saved.
     */
    @Test fun theThemeAndTextSizeChangeAndAreKeptAcrossARestart() {
        val reader = openReader().get()
        reader.findViewById<View>(R.id.bottomBarButton).performClick()
        waitReading(reader) { reader.findViewById<View>(R.id.settings_panel).isShown }
        reader.findViewById<View>(R.id.blackThemeButton).performClick()
        waitReading(reader) { AppRun.store.state.reader.settings.theme == ReaderTheme.BLACK }
        assertTrue(AppRun.store.state.reader.settings.theme.isDark)
        reader.findViewById<View>(R.id.nextLinkButton).performClick()
        // The expected size is one step above the default, so this assumes the reader starts at
        // ReaderSettings.DEFAULT.
        val size = ReaderSettings.DEFAULT.fontSize.nextLink()
        waitReading(reader) { AppRun.store.state.reader.settings.fontSize == size }
        // Reads the saved state back, with AppState() as the fallback when none is found; a
        // fallback would fail the two checks below.
        val restored = StatePersistence.loadInitialState { AppState() }
        assertEquals(ReaderTheme.BLACK, restored.reader.settings.theme)
        assertEquals(size, restored.reader.settings.fontSize)
    }

    /**
     * Highlights, annotates and reacts to the first sentence, checking the server after each. Each
     * step may close the selection, so select runs again when the actions are hidden.
     */
    @Test fun aSelectedSentenceIsHighlightedAndAnnotatedOnTheServer() {
        val reader = openReader().get()
        fun select() {
            val text = shows(reader, "It is a truth")!!
            val down = SystemClock.uptimeMillis()
            // A press at (30, 30), which lands on the page's first sentence. The up comes 1000 ms
            // after the down with the clock moved a second, which makes it a long press.
            text.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 30f, 30f, 0))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            text.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 30f, 30f, 0))
            waitReading(reader) { reader.findViewById<View>(R.id.selection_actions).isShown }
        }
        // The quote the server made for sentence 0 of f1, or null before any exists.
        fun quote() = server.data.quotes.values.firstOrNull { it.formId == "f1" && it.sentenceId == 0 }
        select()
        assertEquals(0, AppRun.store.state.reader.selectedQuoteRef?.sentenceId)
        reader.findViewById<View>(R.id.highlightYellowButton).performClick()
        // The highlight is stored by quote id and user; u1's entry must exist.
        waitReading(reader) { synchronized(server.data) { quote()?.let { server.data.highlights[it.id]?.get("u1") } != null } }

        if (!reader.findViewById<View>(R.id.selection_actions).isShown) select()
        reader.findViewById<View>(R.id.annotateButton).performClick()
        waitReading(reader) { reader.supportFragmentManager.fragments.any { it is FormDialogFragment && it.view != null } }
        // Exactly one FormDialogFragment must be attached; single throws otherwise.
        val sheet = reader.supportFragmentManager.fragments.filterIsInstance<FormDialogFragment>().single().requireView()
        sheet.findViewById<FormField>(R.id.field).input.setText("A famous opening")
        sheet.findViewById<View>(R.id.button).performClick()
        waitReading(reader) { synchronized(server.data) { server.data.annotations.values.any { it.quoteId == quote()?.id && "A famous opening" in it.content.toString() } } }

        if (!reader.findViewById<View>(R.id.selection_actions).isShown) select()
        reader.findViewById<View>(R.id.addReactionButton).performClick()
        // The picker's first reaction.
        fun clickable(view: View?): View? = if (view == null || view.hasOnClickListeners()) view
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { clickable(group.getChildAt(it)) } }
        fun reaction() = clickable(reader.supportFragmentManager.fragments.firstNotNullOfOrNull { it.view?.findViewById<View>(R.id.reactionsRecyclerView) })
        waitReading(reader) { reaction() != null }
        reaction()!!.performClick()
        // Reactions to a quote are stored under quotes/ and the quote's id.
        waitReading(reader) { synchronized(server.data) { server.data.reactions["quotes/${quote()?.id}"].orEmpty().values.any { "u1" in it } } }
    }

    /** Long-presses the sentence starting with [sentence] on the page that holds it, as a reader does to select it. */
    internal fun longPress(reader: ReaderActivity, sentence: String) {
        // The first page with a sentence starting with [sentence]; none throws
        // NoSuchElementException.
        val index = reader.pages!!.items.indices.first { i -> page(reader, i).sentences.any { it.text!!.startsWith(sentence) } }
        reader.view_pager.currentItem = index
        // The page's text view is found by its first sentence's text, which starts the view's
        // text.
        waitReading(reader) { shows(reader, page(reader, index).sentences.first().text!!) != null }
        val text = shows(reader, page(reader, index).sentences.first().text!!)!!
        // A point the text view itself places inside the sentence (with the legacy graphics every
        // point is the page's first character, so only a page's first sentence can be pressed).
        val start = text.text.indexOf(sentence)
        // Scans the view on an 8 px grid, row by row, for a point whose character offset falls
        // inside the sentence. For a sentence at offset 40 of length 10, a point maps to offsets
        // 40 to 49.
        val (x, y) = (0 until text.height step 8).asSequence().flatMap { y -> (0 until text.width step 8).asSequence().map { x -> x.toFloat() to y.toFloat() } }
            .first { (x, y) -> text.getOffsetForPosition(x, y) in start until start + sentence.length }
        // Down and up at that point, 1000 ms apart with the clock moved a second, as a long press.
        val down = SystemClock.uptimeMillis()
        text.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        text.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, x, y, 0))
        // Done only when the store's selected text starts with the sentence and the actions are
        // shown.
        waitReading(reader) { AppRun.store.state.reader.selectedText.orEmpty().startsWith(sentence) && reader.findViewById<View>(R.id.selection_actions).isShown }
    }

    /**
     * Signs bruno in (a teacher may record audio; the microphone is his to use), selects the first
     * sentence, records an audio note of [sound] and stops it with a tap on the panel.
     */
    private fun recordAudioNote(sound: ByteArray): ReaderActivity {
        // Sets start itself, so openReader finds it initialized and does not sign alice in over
        // bruno.
        start = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("bruno", "bruno-pass1")
        // The permission is granted before recording starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        val reader = openReader().get()
        longPress(reader, "It is a truth")
        reader.findViewById<View>(R.id.postAudioButton).performClick()
        waitReading(reader) { reader.findViewById<View>(R.id.audio_panel_container).isShown }
        // What the microphone records, which Robolectric's recorder does not write.
        val recorder = reader.supportFragmentManager.fragments.filterIsInstance<AudioPanelFragment>().single().presenter!!
        // The presenter's output path is where the upload is read from, so [sound] is what gets
        // sent.
        File(recorder.getOutputPath()).writeBytes(sound)
        // Gives the recorded file a 1000 ms duration for the panel's player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recorder.getOutputPath()), ShadowMediaPlayer.MediaInfo(1000, 0))
        // The tap on the panel stops the recording.
        reader.findViewById<View>(R.id.panel_cl).performClick()
        val send = reader.findViewById<View>(R.id.playPauseImageButton)
        // The recording is ready to send once the panel's tap has found the sentence's quote.
        waitReading(reader) { AppRun.store.state.audioContent.quoteId != null && send.isShown && send.hasOnClickListeners() }
        return reader
    }

    /** Waits until the server holds bruno's audio note, played from its upload, on the first sentence's quote. */
    private fun waitAudioNotePosted(reader: ReaderActivity) {
        // The quote at sentence 0 of f1, or null before the server makes one.
        fun quote() = server.data.quotes.values.firstOrNull { it.formId == "f1" && it.sentenceId == 0 }
        waitReading(reader) {
            synchronized(server.data) {
                // The note must be by u2 on that quote, and its content's uuid must be a key of
                // uploadFiles, so the upload came first.
                server.data.annotations.values.any { it.quoteId == quote()?.id && it.userId == "u2" && it.content.asJsonObject["uuid"]?.asString in server.data.uploadFiles }
            }
        }
        // After posting, the audio content panel must be hidden.
        waitReading(reader) { !reader.findViewById<View>(R.id.audio_content_container).isShown }
    }

    @Test fun anAudioNoteIsRecordedOnASelectedSentenceAndPostedOnItsQuote() {
        // 4096 bytes give a non-empty recording.
        val reader = recordAudioNote(ByteArray(4096) { it.toByte() })
        reader.findViewById<View>(R.id.playPauseImageButton).performClick()
        waitAudioNotePosted(reader)
    }

    /**
     * Sends an empty recording, which the server refuses. Then it writes real bytes to the same
     * path and sends again with the retry button.
     */
    @Test fun anAudioNoteTheServerRefusesShowsTheFailureAndIsSentAgainWithRetry() {
        // An empty recording: the server refuses the upload.
        val reader = recordAudioNote(ByteArray(0))
        reader.findViewById<View>(R.id.playPauseImageButton).performClick()
        val retry = reader.findViewById<View>(R.id.uploadAudioButton)
        // Both the retry button and the failure text must be shown.
        waitReading(reader) { retry.isShown && shows(reader, reader.getString(R.string.your_audio_upload_failed)) != null }
        // The retry re-reads the presenter's output path, so new bytes written there are what gets
        // sent.
        File(reader.supportFragmentManager.fragments.filterIsInstance<AudioPanelFragment>().single().presenter!!.getOutputPath())
            .writeBytes(ByteArray(4096) { it.toByte() })
        retry.performClick()
        waitAudioNotePosted(reader)
    }

    /**
     * Records on the first page, turns to the next, and then sends; the note must still land on
     * the first sentence's quote.
     */
    @Test fun anAudioNoteRecordedBeforeAPageTurnIsStillSentFromTheNextPage() {
        val reader = recordAudioNote(ByteArray(4096) { it.toByte() })
        // The last visible sentence before the turn, so the wait below knows when the page has
        // changed.
        val last = AppRun.store.state.reader.currentPageInfo?.lastVisibleSentenceId
        reader.view_pager.currentItem = 1
        // Waits for a non-null id that differs from the first page's.
        waitReading(reader) { AppRun.store.state.reader.currentPageInfo?.lastVisibleSentenceId.let { it != null && it != last } }
        reader.findViewById<View>(R.id.playPauseImageButton).performClick()
        waitAudioNotePosted(reader)
    }

    @Test fun aRecordedAudioNotePlaysBackFromTheFirstTapOfPlay() {
        // The phone's player, like a real one, fails a start() made while it is still preparing.
        ShadowMediaPlayer.setCreateListener { _, player -> player.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE) }
        val reader = recordAudioNote(ByteArray(4096) { it.toByte() })
        // The panel's player plays the one-second recording before it is sent: its seek bar moves on.
        val player = reader.findViewById<ViewGroup>(R.id.audio_content_container).findViewById<ViewGroup>(R.id.audioView)
        // The play control is the audio view's first child and its seek bar the third.
        player.getChildAt(0).performClick()
        // A progress of at least 500 shows the seek bar moved on after the first tap.
        waitReading(reader) { (player.getChildAt(2) as android.widget.SeekBar).progress >= 500 }
    }

    /**
     * Copying places the server's sentence 0, exactly, on the clipboard and then closes the
     * selection's actions.
     */
    @Test fun aSelectedSentenceIsCopiedToTheClipboard() {
        val reader = openReader().get()
        longPress(reader, "It is a truth")
        reader.findViewById<View>(R.id.copyButton).performClick()
        val clipboard = reader.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals(server.data.forms.getValue("f1").sentences[0], clipboard.primaryClip?.getItemAt(0)?.text.toString())
        waitReading(reader) { !reader.findViewById<View>(R.id.selection_actions).isShown }
    }

    /**
     * Share starts a chooser whose wrapped intent carries the server's sentence 0 as EXTRA_TEXT.
     */
    @Test fun aSelectedSentenceIsSharedAsText() {
        val reader = openReader().get()
        longPress(reader, "It is a truth")
        reader.findViewById<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(reader).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.action)
        // The inner send intent is read out of the chooser's EXTRA_INTENT.
        val send = chooser.getParcelableExtra(android.content.Intent.EXTRA_INTENT, android.content.Intent::class.java)!!
        assertEquals(server.data.forms.getValue("f1").sentences[0], send.getStringExtra(android.content.Intent.EXTRA_TEXT))
    }

    /**
     * Turns to page 1 first, so picking the first chapter in the table of contents moves the
     * reader back to sentence 0 and page 0.
     */
    @Test fun theTableOfContentsPicksAChapterAndTheReaderMovesThere() {
        val reader = openReader().get()
        reader.view_pager.currentItem = 1
        waitReading(reader) { position() == page(reader, 1).sentences.first().sentenceId }
        reader.onOptionsItemSelected(reader.menuItems.first { it.itemId == R.id.toolbar_action_open })
        val intent = shadowOf(reader).nextStartedActivity
        assertEquals(ReaderTocActivity::class.java.name, intent.component?.className)
        val toc = Robolectric.buildActivity(ReaderTocActivity::class.java, intent).setup().get()
        // The wait runs with the reader for the system runs and failure output, but checks the
        // table of contents' text.
        waitReading(reader) { shows(toc, "Pride and Prejudice") != null }
        tap(toc.window.decorView, "Pride and Prejudice")
        // Picking a chapter finishes the table of contents right away.
        assertTrue(toc.isFinishing)
        waitReading(reader) { position() == 0 && reader.view_pager.currentItem == 0 }
    }

    /**
     * Recreates the table of contents and checks that its list comes back and a pick still
     * finishes it.
     */
    @Test fun theTableOfContentsComesBackAfterARotation() {
        val reader = openReader().get()
        reader.onOptionsItemSelected(reader.menuItems.first { it.itemId == R.id.toolbar_action_open })
        val toc = Robolectric.buildActivity(ReaderTocActivity::class.java, shadowOf(reader).nextStartedActivity).setup()
        waitReading(reader) { shows(toc.get(), "Pride and Prejudice") != null }
        // Turning the phone recreates the activity: its list comes back and still picks a chapter.
        toc.recreate()
        waitReading(reader) { shows(toc.get(), "Pride and Prejudice") != null }
        tap(toc.get().window.decorView, "Pride and Prejudice")
        assertTrue(toc.get().isFinishing)
    }

    /**
     * The feed for f1 starts from the reader; its seeded item must show.
     */
    @Test fun theBooksFeedOpensFromTheReader() {
        val reader = openReader().get()
        ReaderFeedActivity.start(reader, "f1")
        val feed = Robolectric.buildActivity(ReaderFeedActivity::class.java, shadowOf(reader).nextStartedActivity).setup().get()
        waitReading(reader) { shows(feed, "A delight") != null }
    }

    /**
     * Picks Classics club in the reading-context selector opened from the pill, which must set a
     * group context with id g1.
     */
    @Test fun theReadingContextIsChosenFromTheReadersPill() {
        val reader = openReader().get()
        reader.onOptionsItemSelected(reader.menuItems.first { it.itemId == R.id.action_pill })
        // The selector's dialog window, or null while the fragment or its dialog is missing.
        fun dialog() = reader.supportFragmentManager.fragments.filterIsInstance<ReadingContextSelectorFragment>().firstOrNull()?.dialog?.window?.decorView
        waitReading(reader) { dialog()?.let { shows(it, "Classics club") } != null }
        tap(dialog()!!, "Classics club")
        waitReading(reader) { (AppRun.store.state.reader.readingContext as? ReadingContext.Group)?.groupId == "g1" }
    }

    /**
     * After the reader is recreated, the selector must be gone rather than left open without the
     * reader's callback.
     */
    @Test fun theReadingContextSelectorClosesOnARotationRatherThanDropAChoice() {
        val controller = openReader()
        controller.get().onOptionsItemSelected(controller.get().menuItems.first { it.itemId == R.id.action_pill })
        fun selector() = controller.get().supportFragmentManager.fragments.filterIsInstance<ReadingContextSelectorFragment>().firstOrNull()
        waitReading(controller.get()) { selector()?.dialog?.window?.decorView?.let { shows(it, "Classics club") } != null }
        // The re-created selector has lost the reader's callback, so a tap on it would be lost.
        controller.recreate()
        waitReading(controller.get()) { selector() == null }
    }

    /**
     * Volume down does nothing while the setting is off. After the switch is on, down turns to
     * page 1 and up back to page 0.
     */
    @Test fun theVolumeKeysTurnPagesOnceTheSettingsAllowIt() {
        val reader = openReader().get()
        fun press(key: Int) = reader.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, key))
        press(android.view.KeyEvent.KEYCODE_VOLUME_DOWN)
        // Idles the looper so any page turn from the key would have happened before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, reader.view_pager.currentItem)
        reader.findViewById<View>(R.id.bottomBarButton).performClick()
        waitReading(reader) { reader.findViewById<View>(R.id.settings_panel).isShown }
        reader.findViewById<View>(R.id.volumeKeysSwitch).performClick()
        waitReading(reader) { AppRun.store.state.reader.settings.enableChangePageWithVolume }
        press(android.view.KeyEvent.KEYCODE_VOLUME_DOWN)
        waitReading(reader) { reader.view_pager.currentItem == 1 }
        press(android.view.KeyEvent.KEYCODE_VOLUME_UP)
        waitReading(reader) { reader.view_pager.currentItem == 0 }
    }

    /**
     * View book starts TabbarMainActivity, which must show the book's title once built from that
     * intent.
     */
    @Test fun viewBookOpensTheBooksPage() {
        val reader = openReader().get()
        reader.onOptionsItemSelected(reader.menuItems.first { it.itemId == R.id.action_view_book })
        val intent = shadowOf(reader).nextStartedActivity
        // The book page opens in the tab bar, through the main graph's deep link.
        assertEquals(TabbarMainActivity::class.java.name, intent.component?.className)
        val book = Robolectric.buildActivity(TabbarMainActivity::class.java, intent).setup().get()
        waitReading(reader) { shows(book, "Pride and Prejudice") != null }
    }
}
