/*
 * Drives the admin user search end to end against the stub server. The test makes u1 an app admin,
 * signs in, fills the search dialog, taps the found user's row, and picks the switch-user item in
 * the popup. views flattens a view tree, dialogView finds the dialog's window among fragments, and
 * texts reads only what is shown, so each step waits on visible text before it acts. Last, it
 * dispatches a reaction and checks that the server records it under the id of the user switched
 * to.
 */
package com.garvira.android.features.admin

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.garvira.android.extensions.openAdminSearch
import com.garvira.android.flux.requests.ReactionsRequests
import com.garvira.android.network.models.Model
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An admin finds a user and acts as that user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AdminSearchTest {
    @get:Rule val app = MiscRun.App()
    private val server get() = app.server

    /**
     * Returns root followed by all its descendants, depth first; a view that is not a ViewGroup
     * contributes only itself.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /**
     * Looks at the activity's fragments and one level of their child fragments, and gives null
     * until the dialog fragment has a dialog with a window.
     */
    private fun dialogView(activity: TabbarMainActivity): View? = activity.supportFragmentManager.fragments
        .flatMap { listOf(it) + it.childFragmentManager.fragments }
        .filterIsInstance<AdminSearchDialogFragment>().firstOrNull()?.dialog?.window?.decorView

    private fun search(activity: TabbarMainActivity, query: String): View {
        activity.openAdminSearch(AdminSearchDialogFragment.Mode.User)
        AppRun.waitFor { dialogView(activity) != null }
        val dialog = dialogView(activity)!!
        // single() fails the test unless the dialog holds exactly one text field.
        views(dialog).filterIsInstance<EditText>().single().setText(query)
        return dialog
    }

    private fun texts(view: View) = views(view).filter { it.isShown }.filterIsInstance<TextView>().map { it.text.toString() }

    @Test fun anAdminSwitchesToTheUserFound() {
        // Taken under the same lock as the later read of server.data, and done before the activity
        // is built.
        synchronized(server.data) { server.data.appAdminIds += "u1" }
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("alice", "alice-pass1")
        val dialog = search(activity, "chloe")
        MiscRun.waitShowing(activity) { "@chloe" in texts(dialog) }
        assertTrue("chloe@example.org — garvira" in texts(dialog))

        // The matched text view may not be clickable itself, so the walk climbs its parents to the
        // first view with a click listener and clicks that.
        views(dialog).filterIsInstance<TextView>().single { it.text == "@chloe" }.let { cell ->
            generateSequence(cell as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }
        // The row's actions open in a PopupWindow, found through the application shadow's latest
        // popup rather than through the fragment tree.
        MiscRun.waitShowing(activity) { shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.isShowing == true }
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        MiscRun.waitShowing(activity) { "Switch user" in texts(popup) }
        views(popup).filterIsInstance<TextView>().single { it.text == "Switch user" }.let { item ->
            generateSequence(item as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        }
        assertEquals("u3", AppRun.store.state.auth.suId)

        // What the app sends now, it sends as the user switched to.
        val post = ReactionsRequests.Post(ReactionsRequests.Params.Post(Model.BOOKS, "b1", "👍", null))
        AppRun.store.dispatch(post)
        // Passes once the reaction set for books/b1 holds exactly u3, the id the store reported
        // after the switch.
        MiscRun.waitShowing(activity) { synchronized(server.data) { server.data.reactions["books/b1"]?.get("👍") == setOf("u3") } }
    }
}
