/*
 * Tests the dictionary outside the reader. courseDictionary signs in, opens course co1 on its
 * dictionary tab, and waits until the course's bookmarks are in the store and a known definition
 * is drawn; both tests start from there. tapLink follows a word link by calling its ClickableSpan
 * directly, on the page or inside the definition popup. popup locates that dialog's window through
 * nested fragment managers. The second test bookmarks a word, checks the server and the button,
 * then follows a link within the popup and walks back.
 */
package com.garvira.android.features.dictionary

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.resources.R
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.garvira.android.extensions.openCourse
import com.garvira.android.features.courses.CourseFragment
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.LookupRecord

/** The dictionary outside the reader: a course's dictionary tab, its cells, and the definition popup. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DictionaryTest {
    @get:Rule val app = MiscRun.App()
    private val server get() = app.server

    private fun courseDictionary(): TabbarMainActivity {
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("bruno", "bruno-pass1")
        activity.openCourse("co1", CourseFragment.Tab.DICTIONARY)
        // Waits first on the store and then on the rendered text, so the list is both loaded and
        // drawn before a test reads it.
        MiscRun.waitShowing(activity) { AppRun.store.state.dictionary.courseBookmarks["co1"] != null }
        MiscRun.waitShowing(activity) { "A feeling of satisfaction in what one has done." in AppRun.texts(activity).joinToString("\n") }
        return activity
    }

    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** Taps the link to [word] in a definition shown under [root]. */
    private fun tapLink(root: View, word: String) {
        // Takes the first shown text view holding a clickable span whose covered text equals word
        // exactly; firstNotNullOf throws when none matches, which fails the test.
        val (view, span) = views(root).filterIsInstance<TextView>().filter { it.isShown }.firstNotNullOf { view: TextView ->
            (view.text as? Spanned)?.let { text ->
                text.getSpans(0, text.length, ClickableSpan::class.java)
                    .firstOrNull { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() == word }?.let { view to it }
            }
        }
        // The span's onClick is called directly instead of sending a touch to the text view.
        span.onClick(view)
    }

    /**
     * Searches two levels of child fragment managers, so a definition dialog shown by a fragment
     * nested inside another is still found.
     */
    private fun popup(activity: FragmentActivity): View? = activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments.flatMap { f -> listOf(f) + f.childFragmentManager.fragments } }
        .filterIsInstance<DictionaryDialogFragment>().firstOrNull()?.dialog?.window?.decorView

    /**
     * A null view gives an empty list, so the waits can poll before the popup exists.
     */
    private fun texts(view: View?): List<String> = if (view == null) emptyList() else views(view).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun aCoursesDictionaryShowsItsWordsWithTheirDefinitions() {
        val activity = courseDictionary()
        val texts = AppRun.texts(activity)
        assertTrue(texts.containsAll(listOf("pride", "monde")))
        assertTrue(texts.any { it.contains("La Terre et ceux qui l'habitent.") })
    }

    @Test fun aLinkOpensThePopupToBookmarkAndWalkBackAndForth() {
        val activity = courseDictionary()
        tapLink(activity.window.decorView, "vanity")
        MiscRun.waitShowing(activity) { "Too much pride in oneself." in texts(popup(activity)).joinToString("\n") }
        val popup = popup(activity)!!

        popup.findViewById<View>(R.id.bookmarkButton).performClick()
        // The bookmark is recorded on the server as a dictionary lookup of the English word under
        // user u2.
        MiscRun.waitShowing(activity) { synchronized(server.data) { LookupRecord("dictionary", "en", "vanity") in server.data.lookups["u2"].orEmpty() } }
        // Once saved, the bookmark button's content description turns into the remove-bookmark
        // label.
        MiscRun.waitShowing(activity) { popup.findViewById<View>(R.id.bookmarkButton).contentDescription == activity.getString(R.string.dictionary_remove_bookmark) }


        // A link inside the popup replaces the word shown in the same popup rather than opening
        // another one.
        tapLink(popup, "pride")
        MiscRun.waitShowing(activity) { popup.findViewById<TextView>(R.id.wordTextView).text == "pride" }
        // Following a link enables back; going back then restores vanity and enables forward,
        // which checks the popup's history both ways.
        assertTrue(popup.findViewById<View>(R.id.backButton).isEnabled)
        popup.findViewById<View>(R.id.backButton).performClick()
        MiscRun.waitShowing(activity) { popup.findViewById<TextView>(R.id.wordTextView).text == "vanity" }
        assertTrue(popup.findViewById<View>(R.id.forwardButton).isEnabled)
    }
}
