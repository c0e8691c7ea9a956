/*
 * Checks list cells one by one: each is built into a FrameLayout and bound the way a list would
 * bind it, then its child views are read. The simple cells run on a plain Application. The cells
 * that load images or read the store run under MainApplication inside inApp, which starts the test
 * server, sets up an activity as their lifecycle and always ends with MiscRun.finish. The last
 * test reuses cells and views across items to check that nothing from the earlier binding stays
 * visible.
 */
package com.garvira.android.components

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.garvira.android.app.MainApplication
import com.garvira.android.flux.actions.CommentActions
import com.garvira.android.models.Comment
import com.garvira.android.models.Request
import com.garvira.android.models.TextContent
import com.garvira.android.models.UserContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import com.garvira.android.R
import com.garvira.android.models.Form
import com.garvira.android.ui.base.views.DownloadedBadge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CellsTest {

    /**
     * The test's Application: the plain one, or MainApplication for the test that overrides the
     * config.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Binds the built view right away, as a list does before showing a row.
     */
    private fun bound(model: com.garvira.android.ui.base.ViewEpoxyModel): View =
        model.buildView(FrameLayout(context)).also { model.bind(it) }

    @Test fun aDataCellShowsItsTextBeforeItsResource() {
        // With both a literal text and a resource set, the literal text wins, and maxLines is
        // applied too.
        val view = bound(KeyedDataCell("k", CellData(text = "Literal", textResId = StringIds.pagesReadHeader, maxLines = 2)))
        val text = view.findViewById<TextView>(ViewIds.text)
        assertEquals("Literal", text.text.toString())
        assertEquals(2, text.maxLines)
    }

    @Test fun aDataCellWithoutTextShowsItsResource() {
        val view = bound(HeaderCell("k", CellData(textResId = StringIds.pagesReadHeader)))
        assertEquals("Pages read", view.findViewById<TextView>(ViewIds.text).text.toString())
    }

    @Test fun aDefaultCellHidesWhatItHasNoTextForAndTakesNoTapWithoutAnAction() {
        val view = bound(CellView.DefaultCell(CellView.CellData(titleResId = StringIds.contributionsHeader)))
        assertEquals("Contributions", view.findViewById<TextView>(ViewIds.titleView).text.toString())
        assertEquals(View.GONE, view.findViewById<TextView>(ViewIds.labelView).visibility)
        assertFalse(view.hasOnClickListeners())
    }

    @Test fun aSpacerTakesItsHeightInDp() {
        val view = bound(SpacerCell("s", heightDp = 10f))
        val density = context.resources.displayMetrics.density
        // The height is 10 dp in pixels, rounded: at a density of 3 that is 30 px.
        assertEquals(Math.round(10f * density), view.findViewById<View>(ViewIds.spacer).layoutParams.height)
    }

    @Test fun aDownloadBadgeReboundToABookWithoutAccessHidesItsButton() {
        val badge = DownloadedBadge(ContextThemeWrapper(context, R.style.Theme_Garvira), Robolectric.buildAttributeSet().build())
        // Bound first to a book with access and then to one without: the second binding must hide
        // the button and remove its listener.
        badge.updateDownloadState(null, Form(id = "f1", access = true))
        badge.updateDownloadState(null, Form(id = "f2"))
        val button = badge.findViewById<View>(R.id.button_download)
        assertEquals(View.GONE, button.visibility)
        assertFalse(button.hasOnClickListeners())
    }

    /**
     * The cells below load images and read the store: they run in the app, against the stand-in
     * server, on a screen that is their lifecycle.
     */
    private fun inApp(block: (AppCompatActivity) -> Unit) {
        val server = AppRun.startServer()
        // The server is stopped through finish even when the block throws, after in-flight
        // requests are given time to settle.
        try { block(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()) } finally { MiscRun.finish(server) }
    }

    /**
     * Replaces the class's plain Application so the store and the rest of the app exist.
     */
    @Test @Config(application = MainApplication::class)
    fun aReusedCellShowsNothingOfItsPreviousItem() = inApp { activity ->
        // A user cell bound for one mode, then reset or bound for another, keeps none of its buttons.
        val cell = UserCell(activity, null)
        fun data(mode: UserCell.UserCellMode) = UserCell.UserCellData(userId = "u2", mode = mode, groupId = "g1", request = Request(token = "t1"))
        fun shownButtons() = listOf(R.id.menuButton, R.id.acceptButton, R.id.declineButton, R.id.removeInvitationButton)
            .filter { cell.findViewById<View>(it).visibility == View.VISIBLE }
        // Reset right after a binding that shows buttons.
        cell.bind(data(UserCell.UserCellMode.GROUP_REQUEST))
        cell.reset()
        assertEquals(emptyList<Int>(), shownButtons())
        // Each mode that shows buttons is followed by INFO, so each pass checks that INFO hides
        // whatever the previous mode showed.
        for (mode in listOf(UserCell.UserCellMode.REMOVE, UserCell.UserCellMode.READING_GROUP_INVITATION, UserCell.UserCellMode.GROUP_REQUEST)) {
            cell.bind(data(mode))
            cell.bind(data(UserCell.UserCellMode.INFO))
        }
        assertEquals(emptyList<Int>(), shownButtons())

        // A comment cell's view that showed an audio comment shows the text of a text comment.
        AppRun.store.dispatch(CommentActions.SetComments(listOf(
            Comment("c1", "fi1", "u1", UserContent.Audio(isProcessing = true)),
            Comment("c2", "fi1", "u1", UserContent.Text(listOf(TextContent("Well said")))),
        )))
        // Cells read comments from the store, so the test waits until the dispatched list has been
        // stored.
        AppRun.waitFor { AppRun.store.state.comments.objects.containsKey("c2") }
        val audio = CommentCell(activity, "fi1", "c1", null)
        val view = audio.buildView(FrameLayout(activity))
        audio.bind(view)
        // The same view is unbound and then bound to a text comment, as a recycled row would be.
        audio.unbind(view)
        CommentCell(activity, "fi1", "c2", null).bind(view)
        val text = view.findViewById<TextView>(ViewIds.text)
        assertEquals("Well said" to View.VISIBLE, text.text.toString() to text.visibility)
    }
}
