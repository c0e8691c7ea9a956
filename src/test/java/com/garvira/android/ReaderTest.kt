package com.garvira.android

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import app.auth.StatePersistence
import com.garvira.android.components.FormField
import com.garvira.android.extensions.setFormId
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.FormDialogFragment
import app.resources.ViewIds
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.openBook
import com.garvira.android.features.reader.activities.ReaderActivity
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

/** Reading a book, from the book page's Read button on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ReaderTest {
    private lateinit var server: GarviraServer
    private var assets: AssetsService? = null
    private var startId = 0

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() {
        assets?.onDestroy()
        server.stop()
        // The next test's application starts Koin again.
        org.koin.core.context.stopKoin()
    }

    /**
     * What the system does with the app's startForegroundService calls to AssetsService (Robolectric
     * only records them): hands each command to the one running service.
     */
    private fun runAssetsService() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            if (intent.component?.className != AssetsService::class.java.name) continue
            val service = assets ?: Robolectric.buildService(AssetsService::class.java).create().get().also { assets = it }
            service.onStartCommand(intent, 0, ++startId)
        }
    }

    /** Runs the looper, the assets service and the frames until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) = AppRun.waitFor {
        runAssetsService()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        condition()
    }

    private fun tabBar(): TabbarMainActivity {
        AppRun.signIn("alice", "alice-pass1")
        return Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
    }

    /** Opens the book page of [formId] and taps Read; the reader the tap starts, with its pages shown. */
    private fun readFromBookPage(tabBar: TabbarMainActivity, formId: String = "f1"): ActivityController<ReaderActivity> {
        tabBar.openBook(formId)
        waitFor { tabBar.findViewById<View>(ViewIds.readBook)?.visibility == View.VISIBLE }
        tabBar.findViewById<View>(ViewIds.readBook).performClick()
        val intent: Intent = shadowOf(tabBar).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, intent.component?.className)
        val controller = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup()
        waitFor { (controller.get().pages?.size ?: 0) > 1 }
        return controller
    }

    @Test fun aBookOpensFromItsPageTurnsPagesPingsAndReopensWhereItWasLeft() {
        val tabBar = tabBar()
        val controller = readFromBookPage(tabBar)
        val reader = controller.get()
        waitFor { AppRun.texts(reader).any { it.startsWith("It is a truth universally acknowledged") } }

        reader.view_pager.currentItem = 1
        waitFor { server.data.lastPings.keys.any { it.startsWith("u1/f1/") } }
        val pinged = server.data.lastPings.entries.first { it.key.startsWith("u1/f1/") }.value.first
        assertTrue(pinged > 0)
        assertTrue(AppRun.texts(reader).any { "Bingley" in it })

        reader.finish()
        controller.pause().stop().destroy()
        val again = readFromBookPage(tabBar).get()
        waitFor { again.view_pager.currentItem == 1 }
    }

    /** The view under [root] showing a text that contains [text], or null. */
    private fun viewWithText(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && text in root.text.toString()) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Follows a view up to the first one that takes clicks. */
    private fun clickable(view: View): View = if (view.isClickable || view.parent !is View) view else clickable(view.parent as View)

    @Test fun searchingTheBookListsItsSentencesKeepsTheQueryAndMovesToThePickedOne() {
        val reader = readFromBookPage(tabBar()).get()
        val searchItem = reader.menuItems.first { it.itemId == R.id.toolbar_action_search }
        searchItem.expandActionView()
        (searchItem.actionView as SearchView).setQuery("Bingley", true)
        val panel = reader.findViewById<View>(R.id.search_panel)
        waitFor { viewWithText(panel, "may like you the best") != null }
        assertEquals(listOf("Bingley"), AppRun.store.state.reader.search.recentQueries)

        clickable(viewWithText(panel, "may like you the best")!!).performClick()
        waitFor { reader.view_pager.currentItem == 1 && !AppRun.store.state.reader.search.isOpened }
    }

    @Test fun aThemePickedInTheSettingsPanelRepaintsTheReaderAndIsKeptForTheNextStart() {
        val reader = readFromBookPage(tabBar()).get()
        reader.findViewById<View>(R.id.bottomBarButton).performClick()
        waitFor { reader.findViewById<View>(R.id.settings_panel).visibility == View.VISIBLE }
        reader.findViewById<View>(R.id.blackThemeButton).performClick()
        waitFor {
            (reader.findViewById<View>(R.id.reader_root).background as? ColorDrawable)?.color ==
                ContextCompat.getColor(reader, ReaderTheme.BLACK.backgroundColorRes)
        }
        assertEquals(ReaderTheme.BLACK, StatePersistence.loadInitialState { AppState() }.reader.settings.theme)
    }

    @Test fun aSentenceHeldDownIsHighlightedAndAnnotatedOnTheServer() {
        val reader = readFromBookPage(tabBar()).get()
        waitFor { viewWithText(reader.view_pager, "It is a truth") != null }
        val page = viewWithText(reader.view_pager, "It is a truth")!!
        val down = SystemClock.uptimeMillis()
        page.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 4f, 4f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        page.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 4f, 4f, 0))
        waitFor { reader.findViewById<View>(R.id.selection_actions).visibility == View.VISIBLE }

        reader.findViewById<View>(R.id.highlightYellowButton).performClick()
        waitFor { server.data.quotes.values.any { q -> q.formId == "f1" && q.sentenceId == 0 && server.data.highlights[q.id]?.get("u1") == "yellow" } }

        reader.findViewById<View>(R.id.annotateButton).performClick()
        waitFor { reader.supportFragmentManager.fragments.any { it is FormDialogFragment && it.view != null } }
        val dialog = reader.supportFragmentManager.fragments.filterIsInstance<FormDialogFragment>().first().requireView()
        dialog.findViewById<FormField>(ViewIds.field).input.setText("A famous opening.")
        dialog.findViewById<Button>(ViewIds.button).performClick()
        waitFor { server.data.annotations.values.any { it.userId == "u1" && "A famous opening." in it.content.toString() } }
    }

    @Test fun theFormShortcutOpensTheReaderWhoseContentsAndProgressBarMoveThroughTheBook() {
        AppRun.signIn("alice", "alice-pass1")
        val shortcut = Intent(RuntimeEnvironment.getApplication(), TabbarMainActivity::class.java).setAction("FORM_SHORTCUT")
        shortcut.setFormId("f1")
        val tabBar = Robolectric.buildActivity(TabbarMainActivity::class.java, shortcut).setup().get()
        val intent = generateSequence { shadowOf(tabBar).nextStartedActivity }.first { it.component?.className == ReaderActivity::class.java.name }
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, intent).setup().get()
        waitFor { (reader.pages?.size ?: 0) > 1 }

        // The progress bar, moved to its end, shows the last page.
        val seekBar = reader.findViewById<View>(R.id.progressSeekBar)
        repeat(20) { seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        waitFor { reader.view_pager.currentItem == reader.pages!!.size - 1 }

        // The contents' only chapter takes it back to the start.
        shadowOf(reader).clickMenuItem(R.id.toolbar_action_open)
        val toc = Robolectric.buildActivity(com.garvira.android.features.reader.activities.ReaderTocActivity::class.java, shadowOf(reader).nextStartedActivity).setup().get()
        waitFor { viewWithText(toc.window.decorView, "Pride and Prejudice") != null }
        clickable(viewWithText(toc.window.decorView, "Pride and Prejudice")!!).performClick()
        assertTrue(toc.isFinishing)
        waitFor { reader.view_pager.currentItem == 0 }
    }
}
