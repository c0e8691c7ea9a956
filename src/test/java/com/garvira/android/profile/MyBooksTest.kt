/*
 * Robolectric tests of the tab bar's books tab, run against a stub server seeded with the user's
 * shelves and books. Each test signs in, opens the tab and works the screen through clicks, then
 * waits on the server's data or on the texts on screen. The tests cover creating a shelf, opening
 * a shelf and its sort sheet, keeping that sheet across a re-creation, and showing a custom
 * shelf's covers.
 */
package com.garvira.android.profile

import android.view.View
import android.widget.EditText
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.garvira.android.components.FormField
import com.garvira.android.features.books.fragments.UserBooksFragment
import com.garvira.android.features.shelves.CreateShelfDialogFragment
import com.garvira.android.features.shelves.ShelfFragment
import com.garvira.android.profile.ProfileRun.fragment
import com.garvira.android.profile.ProfileRun.signedInTabbar
import com.garvira.android.profile.ProfileRun.tap
import com.garvira.android.profile.ProfileRun.texts
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The tab bar's books tab: the user's shelves, a new shelf, a shelf's books and their order. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MyBooksTest {
    /**
     * ProfileRun.stop runs the main looper for about a second before stopping the server, so late
     * answers land before the next test starts.
     */
    @get:Rule val started = MiscRun.App(providers = false, stop = ProfileRun::stop)
    private val server get() = started.server

    @Test fun aShelfMadeOnTheBooksTabIsKeptAndListedThere() {
        val activity = signedInTabbar()
        // The books tab is reached through the tab bar's destination view.
        activity.findViewById<View>(ViewIds.myBooksDestination)!!.performClick()
        val books = ProfileRun.waitForValue { fragment<UserBooksFragment>(activity)?.view }
        // The floating button opens the dialog for a new shelf; the test waits for the dialog's
        // view because it appears asynchronously.
        books.findViewById<View>(ViewIds.fab).performClick()
        val dialog = ProfileRun.waitForValue { fragment<CreateShelfDialogFragment>(activity)?.view }
        dialog.findViewById<FormField>(app.resources.R.id.titleField).input.setText("Holidays")
        dialog.findViewById<View>(app.resources.R.id.button_submit).performClick()
        // The test needs both the server record for u1 and the title on screen, so the shelf must
        // be saved and also listed.
        AppRun.waitFor { server.data.shelves.values.any { it.userId == "u1" && it.title == "Holidays" } }
        AppRun.waitFor { "Holidays" in texts(activity) }
    }

    @Test fun aShelfOpensFromTheBooksTabWithItsSortChoices() {
        val activity = signedInTabbar()
        activity.findViewById<View>(ViewIds.myBooksDestination)!!.performClick()
        // "2 books" on screen shows that the seed's list has loaded, so the tap that follows finds
        // its row.
        AppRun.waitFor { "2 books" in texts(activity) }
        tap(activity, "All my books")
        val shelf = ProfileRun.waitForValue { fragment<ShelfFragment>(activity) }
        // The shelf's toolbar shows the shelf's name as its title.
        val toolbar = shelf.requireView().findViewById<androidx.appcompat.widget.Toolbar>(resources.R.id.toolbar)
        assertEquals("All my books", toolbar.title)
        // The sort action is triggered through the menu, and the sheet must offer both the title
        // and the author sort.
        toolbar.menu.performIdentifierAction(resources.R.id.action_sort_shelf, 0)
        ProfileRun.waitForTexts(activity) { activity.getString(StringIds.shelfSortTitle) in it && activity.getString(StringIds.shelfSortAuthor) in it }
    }

    @Test fun theShelfSortSheetComesBackAfterARotation() {
        AppRun.signIn("alice", "alice-pass1")
        // The controller is built here, not through signedInTabbar, so that it can be kept for
        // recreate.
        val controller = Robolectric.buildActivity(TabbarMainActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<View>(ViewIds.myBooksDestination)!!.performClick()
        AppRun.waitFor { "2 books" in texts(activity) }
        tap(activity, "All my books")
        val shelf = ProfileRun.waitForValue { fragment<ShelfFragment>(activity) }
        shelf.requireView().findViewById<androidx.appcompat.widget.Toolbar>(resources.R.id.toolbar).menu.performIdentifierAction(resources.R.id.action_sort_shelf, 0)
        ProfileRun.waitForTexts(activity) { activity.getString(StringIds.shelfSortAuthor) in it }
        // Turning the phone re-creates the shelf and the sheet on it.
        controller.recreate()
        // After recreate, controller.get() is the new activity; the old activity is only used to
        // look up a string resource.
        ProfileRun.waitForTexts(controller.get()) { activity.getString(StringIds.shelfSortAuthor) in it }
    }

    @Test fun aCustomShelfShowsTheCoversOfItsBooks() {
        synchronized(server.data) {
            // A custom shelf for u1 holding f1 and f3 is added under the server's lock, before
            // sign-in, so the first load includes it.
            server.data.shelves["s-hol"] = stubserver.ShelfRecord("s-hol", "u1", null, "Holidays", mutableListOf("f1", "f3"))
        }
        val activity = signedInTabbar()
        activity.findViewById<View>(ViewIds.myBooksDestination)!!.performClick()
        ProfileRun.waitForTexts(activity) { "Holidays" in it }
        tap(activity, "Holidays")
        val shelf = ProfileRun.waitForValue { fragment<ShelfFragment>(activity)?.view }
        // A cover drawn for a book is named after it.
        fun covers(view: View): List<String> = when {
            // Hidden views and their children are skipped, so only covers on screen are counted.
            view.visibility != View.VISIBLE -> emptyList()
            // A cover container's transitionName is the id of its book.
            view.id == ViewIds.bookCoverContainer -> listOfNotNull(view.transitionName)
            view is android.view.ViewGroup -> (0 until view.childCount).flatMap { covers(view.getChildAt(it)) }
            else -> emptyList()
        }
        // The ids are sorted first, so the order the covers are drawn in doesn't matter.
        AppRun.waitFor { covers(shelf).sorted() == listOf("f1", "f3") }
    }
}
