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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.text.format.Formatter
import androidx.appcompat.widget.Toolbar
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.openDownloadedBooks
import com.garvira.android.features.books.fragments.DownloadedBooksFragment
import com.garvira.android.store.Screens
import org.junit.Assert.assertNull
import org.robolectric.RuntimeEnvironment

/** The tab bar's books tab: the user's shelves, a new shelf, a shelf's books and their order. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MyBooksTest {
    @get:Rule val started = MiscRun.App(providers = false, stop = ProfileRun::stop)
    private val server get() = started.server

    @Test fun theBooksTabListsTheUsersShelvesAndTheirCounts() {
        val activity = signedInTabbar()
        activity.findViewById<View>(ViewIds.myBooksDestination)!!.performClick()
        AppRun.waitFor { "2 books" in texts(activity) }
        val texts = texts(activity)
        assertTrue(texts.toString(), "All my books" in texts && activity.getString(StringIds.shelfReading) in texts)
    }

    @Test fun aShelfMadeOnTheBooksTabIsKeptAndListedThere() {
        val activity = signedInTabbar()
        activity.findViewById<View>(ViewIds.myBooksDestination)!!.performClick()
        val books = ProfileRun.waitForValue { fragment<UserBooksFragment>(activity)?.view }
        books.findViewById<View>(ViewIds.fab).performClick()
        val dialog = ProfileRun.waitForValue { fragment<CreateShelfDialogFragment>(activity)?.view }
        dialog.findViewById<FormField>(app.resources.R.id.titleField).input.setText("Holidays")
        dialog.findViewById<View>(app.resources.R.id.button_submit).performClick()
        AppRun.waitFor { server.data.shelves.values.any { it.userId == "u1" && it.title == "Holidays" } }
        AppRun.waitFor { "Holidays" in texts(activity) }
    }

    @Test fun aShelfOpensFromTheBooksTabWithItsSortChoices() {
        val activity = signedInTabbar()
        activity.findViewById<View>(ViewIds.myBooksDestination)!!.performClick()
        AppRun.waitFor { "2 books" in texts(activity) }
        tap(activity, "All my books")
        val shelf = ProfileRun.waitForValue { fragment<ShelfFragment>(activity) }
        val toolbar = shelf.requireView().findViewById<androidx.appcompat.widget.Toolbar>(resources.R.id.toolbar)
        assertEquals("All my books", toolbar.title)
        toolbar.menu.performIdentifierAction(resources.R.id.action_sort_shelf, 0)
        ProfileRun.waitForTexts(activity) { activity.getString(StringIds.shelfSortTitle) in it && activity.getString(StringIds.shelfSortAuthor) in it }
    }

    @Test fun aCustomShelfShowsTheCoversOfItsBooks() {
        synchronized(server.data) {
            server.data.shelves["s-hol"] = stubserver.ShelfRecord("s-hol", "u1", null, "Holidays", mutableListOf("f1", "f3"))
        }
        val activity = signedInTabbar()
        activity.findViewById<View>(ViewIds.myBooksDestination)!!.performClick()
        ProfileRun.waitForTexts(activity) { "Holidays" in it }
        tap(activity, "Holidays")
        val shelf = ProfileRun.waitForValue { fragment<ShelfFragment>(activity)?.view }
        // A cover drawn for a book is named after it.
        fun covers(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view.id == ViewIds.bookCoverContainer -> listOfNotNull(view.transitionName)
            view is android.view.ViewGroup -> (0 until view.childCount).flatMap { covers(view.getChildAt(it)) }
            else -> emptyList()
        }
        AppRun.waitFor(30_000) { covers(shelf).sorted() == listOf("f1", "f3") }
    }

    @Test fun aBookDownloadedBeforeARestartIsListedWithItsSizeAndDeletedThere() {
        val before = signedInTabbar()
        before.openBook("f1")
        Screens.waitForText(before, "Pride and Prejudice", 30_000)
        Screens.openBookMenu(before)
        Screens.tap(before, "Download for offline reading")
        AppRun.waitFor(30_000) { Screens.runAssetsService(); AppRun.store.state.forms.downloadStates["f1"]?.assetSizesInBytes.orEmpty().isNotEmpty() }
        val folder = AssetsService.formDir("f1")
        val size = folder.walk().filter { it.isFile }.sumOf { it.length() }

        // A restart: the application starts again with a fresh store, which holds no book's details.
        val app = RuntimeEnvironment.getApplication()
        app.onTerminate()
        app.onCreate()
        assertNull(AppRun.store.state.forms.objects["f1"])
        val activity = Screens.startTabBar()
        activity.openDownloadedBooks()
        val shown = activity.getString(StringIds.downloadedSize, Formatter.formatShortFileSize(activity, size))
        ProfileRun.waitForTexts(activity, 30_000) { "Pride and Prejudice" in it && shown in it }

        val toolbar = ProfileRun.waitForValue { fragment<DownloadedBooksFragment>(activity)?.view }.findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.menu.performIdentifierAction(ViewIds.menuEdit, 0)
        // The list is built again with selectable cells before a tap selects.
        AppRun.waitFor(30_000) { activity.findViewById<View>(com.garvira.android.R.id.ivSelection)?.isShown == true }
        // A finger on the title reaches the row that takes taps around it.
        generateSequence<View>(Screens.views(activity, "Pride and Prejudice").single()) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        AppRun.waitFor { toolbar.menu.findItem(ViewIds.menuDelete).isEnabled }
        toolbar.menu.performIdentifierAction(ViewIds.menuDelete, 0)
        Screens.tap(activity, activity.getString(StringIds.delete))
        AppRun.waitFor(30_000) { !folder.exists() }
        ProfileRun.waitForTexts(activity, 30_000) { activity.getString(StringIds.noDownloadedBooks) in it }
    }
}
