/*
 * FeedRun gathers the setup and window helpers that the feed tests use. start brings up the local
 * server, the audiobook binding and a WorkManager for this app; the other helpers find views
 * across every window, pick popup items and answer dialogs. FeedTest signs in the user u1 before
 * building the tab bar activity, then posts, comments, deletes, pins, changes privacy and reports.
 * It checks the results in server.data and on screen. Popups and dialogs are reached through
 * windows(), which reads the window list by reflection, and pickPopupItem and sendReport wait for
 * their window before acting.
 */
package com.garvira.android.features.feed

import android.content.DialogInterface
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.garvira.android.offline.OfflineWorker
import androidx.work.impl.utils.ProcessUtils
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import app.resources.ViewIds
import com.garvira.android.AppRun
import com.garvira.android.R
import com.garvira.android.extensions.openAuthor
import com.garvira.android.extensions.openBook
import com.garvira.android.features.feed.FeedRun.all
import com.garvira.android.extensions.openFeedItem
import com.garvira.android.extensions.openGroup
import com.garvira.android.features.author.AuthorFragment
import com.garvira.android.extensions.openPostToFeed
import com.garvira.android.features.feed.views.CommentInputAccessoryView
import com.garvira.android.models.FeedType
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.ui.InputFieldWithReactions
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.CommentRecord
import stubserver.GarviraServer

/** What the feed's, quotes' and reactions' tests share: the server, the services a phone starts, finding views in windows and dialogs. */
object FeedRun {
    /** The stand-in server, the audiobook binding, and the WorkManager that androidx.startup gives the app on a phone (here in memory). */
    fun start(): GarviraServer {
        val server = AppRun.startServer()
        AppRun.bindAudioBookService()
        val app = RuntimeEnvironment.getApplication()
        // The app's own process is WorkManager's default one, where it runs the work it is given.
        val configuration = Configuration.Builder().setDefaultProcessName(ProcessUtils.getProcessName(app) ?: app.packageName).build()
        // Installed as WorkManagerImpl's delegate, so WorkManagerImpl.getInstance, as used in
        // runQueuedWork, returns this instance.
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor), true))
        return server
    }

    /** Runs the offline queue's work, as the system's job scheduler does once the network is there. */
    fun runQueuedWork() {
        val workManager = WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication())
        // get() blocks until the tag query completes. Only ENQUEUED work under OfflineWorker's
        // class name is started, by its id, so running or finished work is left alone.
        workManager.getWorkInfosByTag(OfflineWorker::class.java.name).get().filter { it.state == WorkInfo.State.ENQUEUED }
            .forEach { workManager.startWork(it.id.toString()) }
    }

    /** Stops the server; MainApplication.onTerminate stops Koin, which the next test's application starts again. */
    fun stop(server: GarviraServer) {
        server.stop()
    }

    /**
     * Collects matches depth first, with the view itself before its children; if nothing matches,
     * the result is an empty list.
     */
    fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    /** The windows on screen: the activity's, then dialogs and popups, newest last. */
    @Suppress("UNCHECKED_CAST")
    fun windows(): List<View> {
        // Uses reflection on the framework's WindowManagerGlobal singleton, whose mViews field
        // holds the root view of each added window.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        // toList copies the list, so windows added or removed later don't change what the caller
        // iterates over.
        return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>).toList()
    }

    /** Picks the item titled [title] in the popup menu on screen. */
    fun pickPopupItem(title: String) {
        // Waits until some ListView in any window has an item whose toString equals the title,
        // because the popup appears after the tap.
        AppRun.waitFor { windows().flatMap { it.all(ListView::class.java) }.any { l -> (0 until l.count).any { l.adapter.getItem(it).toString() == title } } }
        // The last ListView across all windows is taken as the popup's, which relies on windows()
        // listing the newest window last.
        val list = windows().flatMap { it.all(ListView::class.java) }.last()
        // Items are matched by toString; for a list whose second item reads Delete,
        // pickPopupItem("Delete") clicks position 1.
        val position = (0 until list.count).first { list.adapter.getItem(it).toString() == title }
        // The click passes a freshly built row view, the position and the adapter's id through the
        // list's item listener.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    /** Gives [reason] in the report dialog on screen, sends it and waits for the server to hold the report of [type] [id]. */
    fun sendReport(server: GarviraServer, type: String, id: String, reason: String = "Spoils the ending") {
        // Waits for the newest dialog to be showing and to hold at least one EditText; single()
        // below then requires exactly one.
        AppRun.waitFor { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.all(EditText::class.java)?.isNotEmpty() == true }
        ShadowDialog.getLatestDialog().window!!.decorView.all(EditText::class.java).single().setText(reason)
        // The same dialog's positive button sends the report.
        confirmDialog()
        // server.data is read while synchronized on itself, and the report is matched by type, by
        // id and by the reason appearing in its body.
        AppRun.waitFor { synchronized(server.data) { server.data.reports.any { it.type == type && it.id == id && reason in it.body.toString() } } }
    }

    /** Presses the positive button of the alert dialog on screen. */
    fun confirmDialog() {
        // The newest dialog may be an androidx or a framework AlertDialog. The androidx button is
        // tried first and the framework cast is used otherwise, which throws for any other dialog
        // type.
        val dialog = ShadowDialog.getLatestDialog()
        ((dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE) ?: (dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick()
    }
}

/** The feed from the program's start: the home tab's feed, posting to it, an item's page with its comments. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FeedTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = FeedRun.start()
    }

    @After fun tearDown() = FeedRun.stop(server)

    private fun startSignedIn(): TabbarMainActivity {
        // Signs in before the activity is built, so the tab bar starts already signed in.
        AppRun.signIn("alice", "alice-pass1")
        return Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
    }

    @Test fun aPostWrittenFromTheFeedIsKeptAndShownInTheFeed() {
        val activity = startSignedIn()
        AppRun.waitFor { "Chapter one for Sunday!" in AppRun.texts(activity) }
        activity.openPostToFeed(FeedType.Main)
        AppRun.waitFor { activity.findViewById<View>(ViewIds.postText) != null }
        activity.findViewById<EditText>(ViewIds.postText).setText("Who reads Verne this week?")
        activity.findViewById<Button>(ViewIds.postButton).performClick()
        AppRun.waitFor { server.data.activities.values.any { it.content?.toString()?.contains("Who reads Verne") == true } }
        // The last record in activities.values is taken as the new post.
        val post = server.data.activities.values.last()
        // Author and privacy are compared as one pair: the post must come from u1 with FRIENDS
        // privacy.
        assertEquals("u1" to "FRIENDS", post.userId to post.privacy)
        // Checked after the server holds the post, so the new post must also reach the screen.
        AppRun.waitFor { "Who reads Verne this week?" in AppRun.texts(activity) }
    }

    @Test fun aFeedItemShowsItsCommentsAndTakesANewOne() {
        // A comment by u3 on act2, with JSON text content, is seeded before the activity opens, so
        // the item page loads it.
        server.data.comments["cm1"] = CommentRecord("cm1", "act2", "u3", JsonParser.parseString("""{"type":"text","text":"I'll be there."}"""), 1.0)
        val activity = startSignedIn()
        activity.openFeedItem("act2")
        AppRun.waitFor { AppRun.texts(activity).containsAll(listOf("Chapter one for Sunday!", "I'll be there.")) }
        // The accessory view's first child is the text field and its second is the send button, as
        // the casts below expect by position.
        val input = activity.findViewById<CommentInputAccessoryView>(ViewIds.commentInputAccessoryView)
        (input.getChildAt(0) as InputFieldWithReactions).setText("See you on Sunday")
        (input.getChildAt(1) as ImageButton).performClick()
        // The comment counts once a record under act2 has content containing the typed text.
        AppRun.waitFor { server.data.comments.values.any { it.parentId == "act2" && it.content.toString().contains("See you on Sunday") } }
        AppRun.waitFor { "See you on Sunday" in AppRun.texts(activity) }
    }

    @Test fun aCommentAndThenTheItemAreDeletedFromTheirMenus() {
        // cm2 is seeded as u1's own comment on act2.
        server.data.comments["cm2"] = CommentRecord("cm2", "act2", "u1", JsonParser.parseString("""{"type":"text","text":"Wrong thread"}"""), 1.0)
        val activity = startSignedIn()
        activity.openFeedItem("act2")
        AppRun.waitFor { "Wrong thread" in AppRun.texts(activity) }
        // ViewIds.popupMenu opens the comment's menu; the item's own menu is reached later through
        // glean_comment_menu.
        activity.findViewById<View>(ViewIds.popupMenu).performClick()
        FeedRun.pickPopupItem("Delete")
        // Deletion asks for confirmation, which is answered through the newest dialog's positive
        // button.
        FeedRun.confirmDialog()
        AppRun.waitFor { "cm2" !in server.data.comments }
        AppRun.waitFor { "Wrong thread" !in AppRun.texts(activity) }

        activity.findViewById<View>(R.id.glean_comment_menu).performClick()
        FeedRun.pickPopupItem("Delete")
        FeedRun.confirmDialog()
        // Deleting the item removes act2 from server.data.activities, and its text must then leave
        // the page.
        AppRun.waitFor { "act2" !in server.data.activities }
        AppRun.waitFor { "Chapter one for Sunday!" !in AppRun.texts(activity) }
    }

    @Test fun aGroupsAndAnAuthorsFeedsShowTheirItems() {
        val activity = startSignedIn()
        // Both feeds are opened in the same activity one after the other, with the author screen
        // opened on its feed tab.
        activity.openGroup("g1")
        AppRun.waitFor { "Chapter one for Sunday!" in AppRun.texts(activity) }
        activity.openAuthor("a1", AuthorFragment.TabType.FEED)
        AppRun.waitFor { "A delight" in AppRun.texts(activity) }
    }

    /** Alice, who runs the Classics club, pins her post in its feed, shows it to herself only and reports it, from its menu and privacy chip. */
    @Test fun aPostIsPinnedShownToItsAuthorOnlyAndReportedFromItsMenus() {
        val activity = startSignedIn()
        activity.openGroup("g1")
        AppRun.waitFor { "Chapter one for Sunday!" in AppRun.texts(activity) }
        activity.findViewById<View>(R.id.glean_comment_menu).performClick()
        // Menu titles come from string resources, so the match uses the same text that the menu
        // shows.
        FeedRun.pickPopupItem(activity.getString(R.string.feed_menu_pin))
        // The pin is looked for among the pins map's values, under the server data's lock.
        AppRun.waitFor { synchronized(server.data) { "act2" in server.data.pins.values } }

        // The privacy button is looked up inside the item's privacy chip.
        activity.findViewById<View>(R.id.glean_privacy_chip).findViewById<View>(ViewIds.privacyButton).performClick()
        val onlyMe = activity.getString(app.resources.StringIds.privacyMe)
        // choice scans every window again on each call, because the chooser appears after the tap.
        // It returns the first OsCellCheckbox holding a TextView with the only-me label, or null.
        fun choice() = FeedRun.windows().flatMap { it.all(com.garvira.android.components.OsCellCheckbox::class.java) }
            .firstOrNull { c -> c.all(android.widget.TextView::class.java).any { it.text.toString() == onlyMe } }
        AppRun.waitFor { choice() != null }
        // Non-null here, because the wait above has just found it.
        choice()!!.performClick()
        // ME is the privacy value the server must hold after the only-me choice.
        AppRun.waitFor { server.data.activities.getValue("act2").privacy == "ME" }

        activity.findViewById<View>(R.id.glean_comment_menu).performClick()
        // The same item menu now opens the report dialog; sendReport fills in the reason and waits
        // for an activity report on act2.
        FeedRun.pickPopupItem(activity.getString(R.string.feed_menu_report))
        FeedRun.sendReport(server, "activity", "act2")
    }

    /** Alice reports Chloé's comment on a post and Chloé's review of a book, each from its menu. */
    @Test fun aCommentAndAReviewAreReportedFromTheirMenus() {
        // Comment cm1 by u3 gives the item page a comment to report.
        server.data.comments["cm1"] = CommentRecord("cm1", "act2", "u3", JsonParser.parseString("""{"type":"text","text":"I'll be there."}"""), 1.0)
        val activity = startSignedIn()
        activity.openFeedItem("act2")
        AppRun.waitFor { "I'll be there." in AppRun.texts(activity) }
        activity.findViewById<View>(ViewIds.popupMenu).performClick()
        // The comment's menu uses its own string resource, comment_report, for its report title.
        FeedRun.pickPopupItem(activity.getString(R.string.comment_report))
        // Reported with type activity-comment under the comment's id.
        FeedRun.sendReport(server, "activity-comment", "cm1")

        // The book page opens on its reviews tab in the same activity.
        activity.openBook("f1", com.garvira.android.features.book.BookFragment.Tab.REVIEWS)
        // Waits for both the review text and its overflow button to be shown before tapping.
        AppRun.waitFor { "A delight" in AppRun.texts(activity) && activity.findViewById<View>(R.id.cellUserOverflowButton)?.isShown == true }
        activity.findViewById<View>(R.id.cellUserOverflowButton).performClick()
        FeedRun.pickPopupItem(activity.getString(R.string.action_report))
        // The review is reported under type review and id r1.
        FeedRun.sendReport(server, "review", "r1")
    }
}
