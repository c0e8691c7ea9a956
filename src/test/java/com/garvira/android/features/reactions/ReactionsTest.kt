/*
 * Reacts to feed item act2 through its reaction strip's picker and then opens the list of who
 * reacted. The single test adds the reaction through the picker's first clickable entry, runs the
 * queued offline request against the FeedRun server, and waits until u1 appears among the server's
 * reactions for activities/act2. Then it long-presses the strip's count to start
 * ReactionsUsersListActivity, builds that activity from the recorded intent, and expects Alice
 * among its texts.
 */
package com.garvira.android.features.reactions

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.AppRun
import com.garvira.android.features.feed.FeedRun
import com.garvira.android.features.feed.FeedRun.all
import com.garvira.android.R
import com.garvira.android.components.ReactionStrip
import com.garvira.android.extensions.openFeedItem
import com.garvira.android.features.reactions.activities.ReactionsUsersListActivity
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubserver.GarviraServer

/** Reacting to a feed item through its reaction strip and the picker, and who reacted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ReactionsTest {
    /**
     * Started per test in setUp and stopped in tearDown.
     */
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = FeedRun.start()
    }

    @After fun tearDown() = FeedRun.stop(server)

    /**
     * Lists every fragment depth-first, each one before its child fragments, so a picker added
     * under another fragment's child manager is found too.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    @Test fun aReactionPickedForAFeedItemIsKeptAndItsUsersListed() {
        AppRun.signIn("alice", "alice-pass1")
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        activity.openFeedItem("act2")
        AppRun.waitFor { activity.window.decorView.all(ReactionStrip::class.java).isNotEmpty() }
        activity.window.decorView.all(ReactionStrip::class.java).first().findViewById<View>(R.id.addButton).performClick()
        // The picker counts only once its view exists, since its list is looked up through
        // requireView below.
        AppRun.waitFor { fragments(activity.supportFragmentManager).any { it is ReactionsPickerBottomSheetDialogFragment && it.view != null } }
        val picker = fragments(activity.supportFragmentManager).first { it is ReactionsPickerBottomSheetDialogFragment }
        val list = picker.requireView().findViewById<RecyclerView>(R.id.reactionsRecyclerView)
        // Waits for a bound row with a click listener; the first such view is taken as the first
        // reaction on offer.
        AppRun.waitFor { list.childCount > 0 && list.all(View::class.java).any { it.hasOnClickListeners() } }
        list.all(View::class.java).first { it.hasOnClickListeners() }.performClick()
        // The pick queues an offline request, which runs only when FeedRun.runQueuedWork is called
        // once it is there.
        AppRun.waitFor { AppRun.store.state.offline.pendingRequests.isNotEmpty() }
        FeedRun.runQueuedWork()
        AppRun.waitFor { server.data.reactions["activities/act2"].orEmpty().values.any { "u1" in it } }

        val strip = activity.window.decorView.all(ReactionStrip::class.java).first()
        AppRun.waitFor { strip.findViewById<View>(R.id.reactionCount) != null }
        // The long press goes to the count's parent, the view expected to hold the long-click
        // handler that starts the users list.
        strip.findViewById<View>(R.id.reactionCount).let { it.parent as View }.performLongClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ReactionsUsersListActivity::class.java.name, intent.component?.className)
        val users = Robolectric.buildActivity(ReactionsUsersListActivity::class.java, intent).setup().get()
        AppRun.waitFor { AppRun.texts(users).any { it.contains("Alice") } }
    }
}
