/*
 * Tests writing, editing and deleting a review against a stub server that is set up and stopped
 * around each test. The helpers work on the shown fragment's view: one finds the text field inside
 * an input by id, and another submits through the toolbar's submit item. The tests then check the
 * stub server's review records. One test checks that incomplete input is refused with a message
 * and that nothing reaches the server.
 */
package com.garvira.android.store

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RatingBar
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import com.garvira.android.AppRun
import com.garvira.android.R
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.openBookReview
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.GarviraServer

/** Writing, editing and deleting my review of a book. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BookReviewTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() = Screens.stop(server)

    /**
     * The review screen is the fragment the tab bar's nav host shows; !! fails the test if none is
     * shown.
     */
    private fun review(activity: FragmentActivity) = Screens.shownFragment(activity)!!.requireView()

    /** Types into the text field inside the review's input [id]. */
    private fun type(activity: FragmentActivity, id: Int, text: String) {
        // A depth-first search that returns the first EditText at or below the view. The id marks
        // the input's container, which may wrap the field.
        fun edit(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        // !! fails the test if the input holds no text field.
        edit(review(activity).findViewById(id))!!.setText(text)
    }

    private fun submit(activity: FragmentActivity) {
        val toolbar = review(activity).findViewById<Toolbar>(R.id.toolbar)
        // Submitting goes through the toolbar item, as a tap on it would.
        toolbar.menu.performIdentifierAction(R.id.submit, 0)
        // A condition that is already true, the same call Screens.tapView makes after its click,
        // before callers check the outcome.
        AppRun.waitFor { true }
    }

    @Test fun theBookMenuWritesMyReview() {
        AppRun.signIn("alice", "alice-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f1")
        Screens.waitForText(activity, "Pride and Prejudice")
        Screens.openBookMenu(activity)
        Screens.tap(activity, "Write a review")
        Screens.waitForText(activity, "Review of Pride and Prejudice")
        // The rating is set straight on the RatingBar as 4f; the server then stores it as the
        // whole number 4.
        review(activity).findViewById<RatingBar>(R.id.rating).rating = 4f
        type(activity, R.id.meta_title, "Witty")
        submit(activity)
        // The page is for form f1, but the review is stored under book id b1.
        AppRun.waitFor { server.data.reviews.values.any { it.userId == "u1" && it.bookId == "b1" } }
        val mine = server.data.reviews.values.single { it.userId == "u1" }
        assertEquals(4, mine.rating)
        assertEquals("Witty", mine.title)
    }

    /**
     * First the missing rating is refused. After the dialog is closed, a rating with a blank title
     * is refused with its own message. No review by u1 reaches the server.
     */
    @Test fun aReviewWithoutRatingOrWithoutTitleAndTextIsRefused() {
        AppRun.signIn("alice", "alice-pass1")
        val activity = Screens.startTabBar()
        activity.openBookReview("b1", "f1")
        Screens.waitForText(activity, "Publish")
        type(activity, R.id.meta_title, "Witty")
        submit(activity)
        Screens.waitForText(activity, "Please pick a rating.")
        Screens.tap(activity, "OK")

        review(activity).findViewById<RatingBar>(R.id.rating).rating = 3f
        // Two spaces count as no title.
        type(activity, R.id.meta_title, "  ")
        submit(activity)
        Screens.waitForText(activity, "Please write a title or a review.")
        assertTrue(server.data.reviews.values.none { it.userId == "u1" })
    }

    @Test fun myReviewIsEditedThenDeleted() {
        AppRun.signIn("chloe", "chloe-pass1")
        val activity = Screens.startTabBar()
        activity.openBookReview("b1", "f1")
        // This user already has review r1, so the form opens with "Update" instead of "Publish"
        // and shows the old title.
        Screens.waitForText(activity, "Update")
        // The list is joined into one string, so the check also passes when the text is part of a
        // longer line.
        assertTrue("A delight" in Screens.texts(activity).toString())
        type(activity, R.id.meta_title, "Still a delight")
        submit(activity)
        AppRun.waitFor { server.data.reviews.getValue("r1").title == "Still a delight" }

        // The review form is opened again; "Delete" then confirms in the dialog.
        activity.openBookReview("b1", "f1")
        Screens.tap(activity, "Delete my review")
        Screens.tap(activity, "Delete")
        AppRun.waitFor { "r1" !in server.data.reviews }
    }
}
