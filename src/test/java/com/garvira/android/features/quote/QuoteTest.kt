/*
 * Robolectric tests of a quote's page: each opens quote q1 (or q16) in a TabbarMainActivity
 * against the stub server that FeedRun starts, drives the page's views, and checks both the texts
 * on screen and what server.data then holds. setUp seeds q1 before every test and tearDown stops
 * the server, so no test sees another test's server data. The shared steps are openWithNote,
 * noteRow, tapMenu and pickAction. openWithNote seeds annotation an1, signs alice in, opens q1,
 * keeps the activity in page and returns the note's list row. Most checks are conditions handed to
 * AppRun.waitFor rather than immediate assertions, so they can pass once the page, the store or
 * the server has caught up.
 */
package com.garvira.android.features.quote

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertTrue
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.components.FormField
import com.garvira.android.components.OsCellCheckbox
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import stubserver.AnnotationRecord
import com.garvira.android.AppRun
import com.garvira.android.features.feed.FeedRun
import com.garvira.android.features.feed.FeedRun.all
import com.garvira.android.R
import com.garvira.android.extensions.openQuote
import com.garvira.android.features.quote.views.InputAccessoryView
import com.garvira.android.models.ReadingContext
import com.garvira.android.tabbar.TabbarMainActivity
import com.garvira.android.ui.InputFieldWithReactions
import org.junit.After
import org.junit.Assert.assertEquals
import android.content.ClipboardManager
import android.content.Context
import android.widget.ListView
import androidx.appcompat.widget.Toolbar
import com.garvira.android.extensions.ItemAdapter
import com.garvira.android.features.quote.activities.QuoteShareActivity
import com.garvira.android.features.reader.activities.ReaderActivity
import org.robolectric.Shadows.shadowOf
import com.garvira.android.models.ReaderPosition
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.GarviraServer
import stubserver.QuoteRecord

/** A quote's page, reached as a highlight's "Quote" button reaches it: the sentence, its tabs, annotating it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class QuoteTest {
    /**
     * Assigned anew in setUp for every test and handed back to FeedRun.stop in tearDown; tests and
     * helpers read and seed its data map directly.
     */
    private lateinit var server: GarviraServer

    /**
     * Every test starts with quote q1 on form f1 at sentence 0. The third QuoteRecord argument is
     * the sentence: theReaderOpensAtTheQuotesSentence seeds q16 with 16 and expects the reader at
     * Sentence(16).
     */
    @Before fun setUp() {
        server = FeedRun.start()
        server.data.quotes["q1"] = QuoteRecord("q1", "f1", 0)
    }

    /**
     * Stops the server that setUp started, even when the test failed.
     */
    @After fun tearDown() = FeedRun.stop(server)

    /** The row of the Annotations tab whose note ends with [text]. */
    private fun noteRow(activity: TabbarMainActivity, text: String): View {
        // Searches every TextView under the window's decor view and takes the first tvText whose
        // text ends with [text]. Matching by suffix lets a longer text that ends with the note
        // still match. If two rows end alike, the first one found wins. If none matches, first
        // throws NoSuchElementException.
        var row: View = activity.window.decorView.all(TextView::class.java).first { it.id == R.id.tvText && it.text.endsWith(text) }
        // Climbs from the text view until its parent is the RecyclerView, so row is the list item
        // itself, and the row's reply and menu buttons can be found from it. Above a view with no
        // RecyclerView ancestor, the cast to View fails at the window's root.
        while (row.parent !is RecyclerView) row = row.parent as View
        return row
    }

    /**
     * Writes an annotation through the page's input, checks that it reaches the server and the
     * screen, then opens the quote again in a new activity to see it come back from the server.
     */
    @Test fun aQuoteShowsItsSentenceAndKeepsAnAnnotationWrittenOnIt() {
        AppRun.signIn("alice", "alice-pass1")
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        // Waits until the feed shows its seeded item before opening the quote, so the quote is
        // opened on a tab bar that has loaded.
        AppRun.waitFor { "Chapter one for Sunday!" in AppRun.texts(activity) }
        activity.openQuote(QuoteFragment.Origin.Feed, "q1", readingContext = ReadingContext.Everybody)
        // If the wait gives up with an IllegalStateException, AppRun.show is called with the label
        // "quote" before the exception is rethrown, so the failure is reported along with what the
        // activity held.
        try { AppRun.waitFor { AppRun.texts(activity).any { it.startsWith("It is a truth universally acknowledged") } } } catch (e: IllegalStateException) { AppRun.show(activity, "quote"); throw e }
        val input = activity.findViewById<InputAccessoryView>(R.id.annotationInputField)
        // Text is typed only once the input has a posting context; the send below relies on it.
        AppRun.waitFor { input.postingContext != null }
        (input.getChildAt(0) as InputFieldWithReactions).setText("The famous first line")
        (input.getChildAt(1) as ImageButton).performClick()
        // The send button only queues an offline request in the store. The test waits for that
        // request before FeedRun.runQueuedWork, so there is work to run, and only then expects the
        // server to hold the annotation.
        AppRun.waitFor { AppRun.store.state.offline.pendingRequests.isNotEmpty() }
        FeedRun.runQueuedWork()
        // content is JSON, so the check looks for the words inside its serialized form rather than
        // in a particular field.
        AppRun.waitFor { server.data.annotations.values.any { it.quoteId == "q1" && it.content.toString().contains("The famous first line") } }
        AppRun.waitFor { AppRun.texts(activity).any { it.endsWith("The famous first line") } }
        // Shown again from the server after a refresh: a new start of the page.
        val again = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        // A second TabbarMainActivity opens the same quote from nothing. The note must therefore
        // come from the server's data and not from the first activity's views.
        again.openQuote(QuoteFragment.Origin.Feed, "q1", readingContext = ReadingContext.Everybody)
        AppRun.waitFor { AppRun.texts(again).any { it.endsWith("The famous first line") } }
    }

    /**
     * bruno may record: the add-audio button must be visible for him. The test records through the
     * input's audio view and waits until the server holds an audio annotation by u2 on q1.
     */
    @Test fun anAudioNoteRecordedUnderTheQuoteIsUploadedAndPostedOnIt() {
        // bruno, a teacher, may record audio; the page plays the note back from the server (a second of sound here).
        AppRun.signIn("bruno", "bruno-pass1")
        // For any data source, Robolectric's player reports a 1000 ms duration with no preparation
        // delay, so the note played back from the server has a length.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider { org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0) }
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        activity.openQuote(QuoteFragment.Origin.Feed, "q1", readingContext = ReadingContext.Everybody)
        AppRun.waitFor { activity.findViewById<InputAccessoryView>(R.id.annotationInputField) != null }
        val input = activity.findViewById<InputAccessoryView>(R.id.annotationInputField)
        val field = input.getChildAt(0) as InputFieldWithReactions
        // Waits for both the posting context and the add-audio button, which must be visible
        // before it can be tapped.
        AppRun.waitFor { input.postingContext != null && field.findViewById<View>(R.id.addAudioButton).visibility == View.VISIBLE }
        field.findViewById<View>(R.id.addAudioButton).performClick()
        // The record control is picked by its place among the AudioView's children (index 4), so a
        // change in that view's child order moves this tap.
        val record = field.findViewById<com.garvira.android.ui.AudioView>(R.id.audioView).getChildAt(4)
        // The first tap starts recording and the tap after the file is written stops it. The bytes
        // must be in place before the stop, since the file is what gets uploaded.
        record.performClick()
        // What the microphone records, which Robolectric's recorder does not write.
        java.io.File(activity.cacheDir, "audioFile.mp3").writeBytes(ByteArray(4096) { it.toByte() })
        record.performClick()
        field.findViewById<View>(R.id.audioActionButton).performClick()
        // u2 is the user whose note is expected here; its content must mention audio, which tells
        // it apart from a text note.
        AppRun.waitFor { server.data.annotations.values.any { it.quoteId == "q1" && it.userId == "u2" && it.content.toString().contains("audio") } }
    }

    @Test fun anAnnotationTakesAReplyByMentionAndIsDeletedFromItsMenu() {
        // Seeds annotation an1 on q1 by u1, with text content as the server stores it.
        server.data.annotations["an1"] = AnnotationRecord("an1", "q1", "u1", JsonParser.parseString("""{"type":"text","text":"Irony from the first line"}"""), 1.0)
        AppRun.signIn("alice", "alice-pass1")
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        activity.openQuote(QuoteFragment.Origin.Feed, "q1", readingContext = ReadingContext.Everybody)
        try { AppRun.waitFor { AppRun.texts(activity).any { it.endsWith("Irony from the first line") } } } catch (e: IllegalStateException) { AppRun.show(activity, "quote2"); throw e }
        val note = noteRow(activity, "Irony from the first line")
        note.findViewById<View>(R.id.reply).performClick()
        val input = activity.findViewById<InputAccessoryView>(R.id.annotationInputField)
        val field = input.getChildAt(0) as InputFieldWithReactions
        // The reply tap fills the input with the mention; the test waits for it before adding its
        // own words.
        AppRun.waitFor { field.text.startsWith("@alice") }
        // Appends to the mention rather than replacing it, so the posted reply keeps both.
        field.setText(field.text + "and the last")
        (input.getChildAt(1) as ImageButton).performClick()
        // The reply is a separate record whose parentId is the note's id an1, not an annotation of
        // its own.
        AppRun.waitFor { server.data.replies.values.any { it.parentId == "an1" && it.content.toString().contains("and the last") } }

        // The same row view is used after the reply, so the row must still be on screen for its
        // menu to open.
        note.findViewById<View>(R.id.menu).performClick()
        FeedRun.pickPopupItem("Delete")
        // Deleting takes a popup pick and then a confirmation; without the confirm, an1 would stay
        // on the server.
        FeedRun.confirmDialog()
        AppRun.waitFor { "an1" !in server.data.annotations }
        // After the server drops an1, its text must also leave the page.
        AppRun.waitFor { AppRun.texts(activity).none { it.endsWith("Irony from the first line") } }
    }

    /** The tab bar activity [openWithNote] opened the quote in. */
    private lateinit var page: TabbarMainActivity

    /**
     * [text] is placed as-is inside a JSON string literal, so it must hold no quotes or
     * backslashes. Signs alice in after seeding, so the page loads with an1 already there. Waits
     * until the note shows before looking up its row, since noteRow throws when the text is not
     * yet on screen.
     */
    private fun openWithNote(text: String): View {
        server.data.annotations["an1"] = AnnotationRecord("an1", "q1", "u1", JsonParser.parseString("""{"type":"text","text":"$text"}"""), 1.0)
        AppRun.signIn("alice", "alice-pass1")
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        page = activity
        activity.openQuote(QuoteFragment.Origin.Feed, "q1", readingContext = ReadingContext.Everybody)
        AppRun.waitFor { AppRun.texts(activity).any { it.endsWith(text) } }
        return noteRow(activity, text)
    }

    /**
     * Edits the seeded note from its menu through a form dialog, and checks the new text on the
     * server and in the same row.
     */
    @Test fun anAnnotationIsEditedFromItsMenu() {
        val note = openWithNote("Irony, first line")
        note.findViewById<View>(R.id.menu).performClick()
        FeedRun.pickPopupItem(note.context.getString(R.string.annotation_edit))
        // Waits for any window holding a FormField with ViewIds.field; the edit form opens in its
        // own window.
        AppRun.waitFor { FeedRun.windows().any { it.findViewById<FormField>(ViewIds.field) != null } }
        // last picks the most recently listed of those windows, which is taken to be the dialog
        // just opened.
        val dialog = FeedRun.windows().last { it.findViewById<FormField>(ViewIds.field) != null }
        dialog.findViewById<FormField>(ViewIds.field).input.setText("Irony in the first line")
        dialog.findViewById<View>(ViewIds.button).performClick()
        AppRun.waitFor { server.data.annotations.getValue("an1").content.toString().contains("Irony in the first line") }
        // The elvis guards a null text while the row is being rebound.
        AppRun.waitFor { (note.findViewById<TextView>(R.id.tvText).text ?: "").endsWith("Irony in the first line") }
    }

    /**
     * Changes the note's privacy through its privacy button and the "only me" cell of the options
     * that open, then waits for the server to store ME.
     */
    @Test fun anAnnotationIsMadePrivateFromItsPrivacyIndicator() {
        val note = openWithNote("Only for me, later")
        note.findViewById<View>(ViewIds.privacyButton).performClick()
        val onlyMe = note.context.getString(StringIds.privacyMe)
        // Waits until checkbox cells exist in some window before picking one, since the options
        // open asynchronously.
        AppRun.waitFor { FeedRun.windows().flatMap { it.all(OsCellCheckbox::class.java) }.isNotEmpty() }
        // The cell is found by a TextView whose text equals the app's privacyMe string, so the
        // pick follows the resource and not a position in the list.
        FeedRun.windows().flatMap { it.all(OsCellCheckbox::class.java) }.first { c -> c.all(TextView::class.java).any { it.text.toString() == onlyMe } }.performClick()
        AppRun.waitFor { server.data.annotations.getValue("an1").privacy == "ME" }
    }

    /**
     * Reports the note from its menu. FeedRun.sendReport is handed the server and the kind and id
     * being reported, an annotation and an1.
     */
    @Test fun anAnnotationIsReportedFromItsMenu() {
        val note = openWithNote("Irony, first line")
        note.findViewById<View>(R.id.menu).performClick()
        FeedRun.pickPopupItem(note.context.getString(R.string.annotation_report))
        FeedRun.sendReport(server, "annotation", "an1")
    }

    /**
     * Seeds a yellow highlight by u3 on q1 and selects the Highlights tab, expecting the colour's
     * name among the texts shown.
     */
    @Test fun theHighlightsTabShowsTheQuotesHighlightsByColour() {
        server.data.highlights["q1"] = mutableMapOf("u3" to "yellow")
        openWithNote("A note to open on")
        val tabs = FeedRun.windows().flatMap { it.all(TabLayout::class.java) }.first()
        // The tab is picked by the ordinal of TabType.HIGHLIGHTS, so this relies on the tabs being
        // in the enum's order.
        tabs.getTabAt(QuoteFragment.TabType.HIGHLIGHTS.ordinal)!!.select()
        // isShown keeps texts of hidden tabs from matching.
        AppRun.waitFor { FeedRun.windows().flatMap { it.all(TextView::class.java) }.any { it.isShown && it.text.contains("yellow") } }
    }

    /**
     * A send of spaces only must queue nothing.
     */
    @Test fun aBlankAnnotationIsNotSent() {
        openWithNote("A note to open on")
        val input = FeedRun.windows().mapNotNull { it.findViewById<InputAccessoryView>(R.id.annotationInputField) }.first()
        AppRun.waitFor { input.postingContext != null }
        (input.getChildAt(0) as InputFieldWithReactions).setText("   ")
        (input.getChildAt(1) as ImageButton).performClick()
        // Waits for the app's idling resource before the assertion, so an empty queue is not
        // checked before the click has been handled.
        AppRun.waitFor { app.auth.AppConfig.appIdlingResource.isIdleNow }
        assertTrue(AppRun.store.state.offline.pendingRequests.isEmpty())
    }

    /** Taps the quote page's toolbar item [id]. */
    private fun tapMenu(id: Int) {
        // Takes the first toolbar in any window whose menu has [id]. The item is then run through
        // the menu as if it had been picked, without a view to tap.
        val toolbar = FeedRun.windows().flatMap { it.all(Toolbar::class.java) }.first { it.menu.findItem(id) != null }
        toolbar.menu.performIdentifierAction(id, 0)
    }

    /** Picks the item titled [title] in the actions dialog on screen. */
    private fun pickAction(title: String) {
        // Waits until some ListView holds an ItemAdapter.Item titled [title], since the actions
        // dialog opens asynchronously. The safe cast skips lists of other item types.
        AppRun.waitFor { FeedRun.windows().flatMap { it.all(ListView::class.java) }.any { l -> (0 until l.count).any { (l.adapter.getItem(it) as? ItemAdapter.Item)?.title == title } } }
        // The last ListView across the windows is taken to be the dialog just shown; its items are
        // cast without a check, so another list coming last would throw.
        val list = FeedRun.windows().flatMap { it.all(ListView::class.java) }.last()
        // The first position with the title; with duplicate titles the earlier item is clicked.
        val position = (0 until list.count).first { (list.adapter.getItem(it) as ItemAdapter.Item).title == title }
        // A fresh view from the adapter stands in for the row, so the click fires the list's
        // listener even when the row is not laid out.
        list.performItemClick(list.adapter.getView(position, null, list), position, list.adapter.getItemId(position))
    }

    /**
     * Seeds a thumbs-up on q1 by u3 under the key quotes/q1 and selects the Reactions tab. The
     * list must show the name Chloé for that reaction.
     */
    @Test fun theReactionsTabListsWhoReactedToTheQuote() {
        server.data.reactions["quotes/q1"] = linkedMapOf("👍" to linkedSetOf("u3"))
        openWithNote("A note to open on")
        val tabs = FeedRun.windows().flatMap { it.all(TabLayout::class.java) }.first()
        tabs.getTabAt(QuoteFragment.TabType.REACTIONS.ordinal)!!.select()
        AppRun.waitFor { FeedRun.windows().flatMap { it.all(TextView::class.java) }.any { it.isShown && it.text.contains("Chloé") } }
    }

    /**
     * Copies the quote from the actions dialog and then opens its share card. The copy must carry
     * both the sentence and the book's title.
     */
    @Test fun theActionsDialogCopiesTheQuoteAndOpensItsShareCard() {
        val note = openWithNote("A note to open on")
        // page is the activity openWithNote opened. Robolectric records started activities on it,
        // so the share intent is read from there.
        val activity = page
        tapMenu(R.id.f_q_options)
        pickAction(note.context.getString(R.string.copy_the_text))
        val clipboard = note.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        AppRun.waitFor { clipboard.primaryClip?.getItemAt(0)?.text?.let { "It is a truth universally acknowledged" in it && "Pride and Prejudice" in it } == true }
        tapMenu(R.id.f_q_options)
        pickAction(note.context.getString(R.string.add_a_background_image))
        // nextStartedActivity hands back the intent the background-image action started; the
        // activity is then built from that intent by hand.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(QuoteShareActivity::class.java.name, intent.component?.className)
        val share = Robolectric.buildActivity(QuoteShareActivity::class.java, intent).setup().get()
        // The share card must show the quote's sentence once it is set up from the intent.
        assertTrue(AppRun.texts(share).any { it.startsWith("It is a truth universally acknowledged") })
    }

    /**
     * Seeds q16 at sentence 16 of f1, opens it, and expects the reader opened from the page's menu
     * to sit at Sentence(16) with Source.Quote.
     */
    @Test fun theReaderOpensAtTheQuotesSentence() {
        server.data.quotes["q16"] = QuoteRecord("q16", "f1", 16)
        AppRun.signIn("alice", "alice-pass1")
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        activity.openQuote(QuoteFragment.Origin.Feed, "q16", readingContext = ReadingContext.Everybody)
        // The page must show sentence 16's text before the menu is used.
        AppRun.waitFor { AppRun.texts(activity).any { it.startsWith("\"You and the girls may go") } }
        tapMenu(R.id.f_q_menu_item_open_reader)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, intent.component?.className)
        // Only created and set up: the check is on the store's reader state, not on the reader's
        // views.
        Robolectric.buildActivity(ReaderActivity::class.java, intent).setup()
        // The reader takes the quote's sentence as its position, from which it shows the page that holds it.
        AppRun.waitFor { AppRun.store.state.reader.formId == "f1" && AppRun.store.state.reader.navigationStack.currentPosition == ReaderPosition.Sentence(16, ReaderPosition.Source.Quote) }
    }

    /**
     * Seeds a second note, an2 by u3, next to alice's own. Picking "only me" in the
     * reading-context selector must hide u3's note and keep alice's.
     */
    @Test fun theReadingContextSelectorShowsTheAnnotationsOfTheContextPicked() {
        server.data.annotations["an2"] = AnnotationRecord("an2", "q1", "u3", JsonParser.parseString("""{"type":"text","text":"Chloe reads it too"}"""), 2.0)
        val note = openWithNote("Mine alone")
        // Both notes must be on screen first, so the later disappearance comes from the choice and
        // not from a late load.
        AppRun.waitFor { FeedRun.windows().flatMap { it.all(TextView::class.java) }.any { it.isShown && it.text.endsWith("Chloe reads it too") } }
        tapMenu(R.id.f_rc_menu_item_reading_selection)
        val onlyMe = note.context.getString(StringIds.privacyMe)
        AppRun.waitFor { FeedRun.windows().flatMap { it.all(OsCellCheckbox::class.java) }.any { c -> c.all(TextView::class.java).any { it.text.toString() == onlyMe } } }
        // Picks the cell whose TextView reads privacyMe, as in the privacy test.
        FeedRun.windows().flatMap { it.all(OsCellCheckbox::class.java) }.first { c -> c.all(TextView::class.java).any { it.text.toString() == onlyMe } }.performClick()
        AppRun.waitFor { FeedRun.windows().flatMap { it.all(TextView::class.java) }.none { it.isShown && it.text.endsWith("Chloe reads it too") } }
        // Alice's own note must stay shown under the narrower context.
        AppRun.waitFor { FeedRun.windows().flatMap { it.all(TextView::class.java) }.any { it.isShown && it.text.endsWith("Mine alone") } }
    }
}
