/*
 * Tests the store screen that opens first when nobody is signed in, against a stub server. The
 * tests tap a book to reach its page, and use the sidebar and a row's See all link to reach
 * category stores. They also switch the footer's sort spinner to title order. They check
 * navigation destinations and visible texts, scrolling lists as needed.
 */
package com.garvira.android.store

import android.widget.Spinner
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import app.resources.ViewIds
import com.garvira.android.R
import com.garvira.android.flux.requests.ExploreAction.SetSortingOrder.SortingOrder
import com.garvira.android.store.Screens.isDescendantOf
import com.garvira.android.AppRun
import com.garvira.android.features.book.BookFragment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.GarviraServer

/** The bookstore, the signed-out first screen: its rows, a book's tap, see-all, the sidebar, the footer's sort. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StoreBrowseTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() = Screens.stop(server)

    @Test fun aTapOnABookOfTheStoreOpensItsPage() {
        val activity = Screens.startTabBar()
        Screens.waitForText(activity, "Pride and Prejudice")
        Screens.tap(activity, "Pride and Prejudice")
        // Both the navigation destination and the fragment type must match, since the fragment can
        // lag behind the destination.
        AppRun.waitFor { Screens.destination(activity) == ViewIds.bookDestination && Screens.shownFragment(activity) is BookFragment }
        Screens.waitForText(activity, "Elizabeth Bennet and Mr Darcy, in a country house novel of manners.")
        // This search matches on part of a line, so the author's name may sit inside a longer
        // text.
        assertTrue(AppRun.texts(activity).any { "Jane Austen" in it })
    }

    @Test fun theSidebarAndSeeAllOpenTheCategoryStores() {
        val activity = Screens.startTabBar()
        Screens.waitForText(activity, "Pride and Prejudice")
        val explore = Screens.shownFragment(activity)!!.requireView()
        (explore as DrawerLayout).openDrawer(GravityCompat.END, false)
        val sidebar = explore.findViewById<RecyclerView>(ViewIds.appExploreSidebar)
        // "Adventure" may also appear outside the sidebar, so only views inside the sidebar list
        // count.
        AppRun.waitFor { Screens.views(activity, "Adventure").any { it.isDescendantOf(sidebar) } }
        Screens.tapView(Screens.views(activity, "Adventure").first { it.isDescendantOf(sidebar) })
        AppRun.waitFor { Screens.destination(activity) == ViewIds.bookstoreTargetDestination }
        Screens.waitForText(activity, "Twenty Thousand Leagues Under the Seas")
        // The category store lists a book the first screen does not, and it lacks the classic
        // shown there.
        assertFalse("Pride and Prejudice" in Screens.texts(activity))

        // Back returns to the store, and tapNear picks the See all link in the smallest view that
        // also holds "Classics".
        activity.onBackPressedDispatcher.onBackPressed()
        Screens.tapNear(activity, "Classics", "See all")
        AppRun.waitFor { Screens.destination(activity) == ViewIds.bookstoreTargetDestination }
        Screens.waitForText(activity, "The Time Machine")
        assertFalse("Twenty Thousand Leagues Under the Seas" in Screens.texts(activity))
    }

    @Test fun theFooterSortsTheStoresBooksByTitle() {
        val activity = Screens.startTabBar()
        Screens.waitForText(activity, "Pride and Prejudice")
        val list = Screens.shownFragment(activity)!!.requireView().findViewById<RecyclerView>(R.id.app_explore_store_recycler_view)
        fun footerTitles(): List<String> {
            // RecyclerView only lays out items near the view, so the list is scrolled to its last
            // item, the footer, before texts are read.
            list.scrollToPosition(list.adapter!!.itemCount - 1)
            AppRun.waitFor { true }
            // The texts up to the sort spinner's label are dropped; only store titles after it are
            // kept.
            return Screens.texts(activity).dropWhile { it != "Title" && it != "Most popular" }.filter { it in server.data.forms.values.map { f -> f.title } }
        }
        // footerTitles runs in each poll so the list keeps scrolling to the footer until the
        // spinner is laid out.
        AppRun.waitFor { footerTitles(); list.findViewById<Spinner>(R.id.sort_spinner) != null }
        // The enum ordinal is used as the spinner position, so the spinner's entries must follow
        // SortingOrder's order.
        list.findViewById<Spinner>(R.id.sort_spinner).setSelection(SortingOrder.TITLE.ordinal)
        // Passes once the footer lists every form on the server, in title order.
        AppRun.waitFor { footerTitles() == server.data.forms.values.map { it.title }.sorted() }
    }
}
