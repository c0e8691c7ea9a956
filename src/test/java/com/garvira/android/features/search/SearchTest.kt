/*
 * Robolectric tests that drive the search screen of the tabbed main activity, with the app rule
 * supplying a stub server and the app store. Each test builds the activity with start and then
 * opens search. Each step then waits through MiscRun.waitShowing on a condition. The first test
 * submits a query and checks the results and the store's recent queries. The second test goes
 * through each result tab, types a query, taps the matching row with synthetic touches, and waits
 * for the navigation controller to reach the expected destination.
 */
package com.garvira.android.features.search

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.resources.ViewIds
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.garvira.android.extensions.navController
import com.garvira.android.extensions.openSearch
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SearchTest {
    @get:Rule val app = MiscRun.App()
    /**
     * A getter, so each read returns whatever server the rule holds at that moment.
     */
    private val server get() = app.server

    /**
     * The activity is built and set up before the sign-in call, and the signed-in activity is
     * returned.
     */
    private fun start(): TabbarMainActivity {
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("alice", "alice-pass1")
        return activity
    }

    /**
     * The view may be absent until search is open, so callers wait for a non-null result before
     * using it.
     */
    private fun searchView(activity: TabbarMainActivity) = activity.findViewById<SearchView>(ViewIds.searchView)

    @Test fun aSubmittedQueryShowsAllResultsAndBecomesARecentSearch() {
        val activity = start()
        activity.openSearch()
        MiscRun.waitShowing(activity) { searchView(activity) != null }
        // Passing true submits the query, which should both show results and record "verne" as the
        // only recent query.
        searchView(activity).setQuery("verne", true)
        MiscRun.waitShowing(activity) { "Jules Verne" in AppRun.texts(activity) }
        assertEquals(listOf("verne"), AppRun.store.state.search.recentQueries)
        // Clearing the text without submitting should bring back the recent-search list, where
        // "verne" now appears.
        searchView(activity).setQuery("", false)
        MiscRun.waitShowing(activity) { "verne" in AppRun.texts(activity) }
    }

    /** Taps the row showing [text], laying the screen out first as the next frame would. */
    private fun tapRow(activity: TabbarMainActivity, text: String) {
        val root = activity.window.decorView
        // Depth-first search that skips invisible views together with their whole subtree. It
        // returns the first TextView whose text contains the given text as a substring.
        fun find(v: View): View? = when {
            v.visibility != View.VISIBLE -> null
            v is android.widget.TextView && v.text.toString().contains(text) -> v
            v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        // Each check measures and lays out the decor view at a fixed pixel size, so rows a
        // RecyclerView adds during layout become findable.
        MiscRun.waitShowing(activity) {
            root.measure(View.MeasureSpec.makeMeasureSpec(1232, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1232, 2673)
            find(root) != null
        }
        // A finger on the text: the touch goes to whatever in the row takes it.
        val at = IntArray(2).also { find(root)!!.getLocationInWindow(it) }
        val x = at[0] + 5f; val y = at[1] + 5f
        val time = android.os.SystemClock.uptimeMillis()
        // A DOWN and then an UP 50 ms later at the same point, with no meta state, which the view
        // system treats as a tap.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, x, y, 0))
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time + 50, android.view.MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test fun aTappedResultOpensItsScreen() {
        // Adds a shelf record to the stub server's data while holding its lock, so the Shelves
        // case has a "Summer reading" result.
        synchronized(server.data) { server.data.shelves["s90"] = stubserver.ShelfRecord("s90", "u3", null, "Summer reading") }
        val activity = start()
        val nav = activity.navController()
        // Each case gives the tab label, the query to type, the row text to tap, and the
        // destination id the tap must reach.
        val cases = listOf(
            Triple("Users", "chloe", "Chloé Durand") to ViewIds.userDestination,
            Triple("Books", "time", "The Time Machine") to ViewIds.bookDestination,
            Triple("Authors", "wells", "H. G. Wells") to ViewIds.authorDestination,
            Triple("Groups", "classics", "Classics club") to ViewIds.groupDestination,
            Triple("Shelves", "summer", "Summer reading") to ViewIds.shelfDestination,
            Triple("Sentences", "Netherfield", "Netherfield Park") to ViewIds.quoteDestination,
        )
        for ((case, destination) in cases) {
            val (tab, query, shown) = case
            activity.openSearch()
            MiscRun.waitShowing(activity) { searchView(activity) != null }
            val tabs = activity.findViewById<com.google.android.material.tabs.TabLayout>(ViewIds.tabLayout)
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text.toString().equals(tab, ignoreCase = true) }.select()
            // The query is typed without submitting, so the rows come from the typed text alone.
            searchView(activity).setQuery(query, false)
            tapRow(activity, shown)
            MiscRun.waitShowing(activity) { nav.currentDestination?.id == destination }
        }
    }
}
