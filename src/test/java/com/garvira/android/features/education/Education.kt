package com.garvira.android.features.education

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.tabs.TabLayout
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** What the education tests share: the screen on top of the tab bar, its tabs, toolbar and dialogs. */
internal object Education {
    /** Stops the server; MainApplication.onTerminate stops the app's Koin, which MainApplication starts anew for each test. */
    fun stop(server: stubserver.GarviraServer) {
        server.stop()
    }

    /** The fragment the tab bar's navigation shows now. */
    fun top(activity: FragmentActivity): Fragment {
        val host = activity.supportFragmentManager.fragments.filterIsInstance<NavHostFragment>().first()
        return host.childFragmentManager.primaryNavigationFragment ?: host.childFragmentManager.fragments.last()
    }

    /** Taps the tab titled [title] of the screen's tab strip. */
    fun selectTab(fragment: Fragment, title: String) {
        val tabs = all(fragment.requireView()).filterIsInstance<TabLayout>().first()
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text?.toString() == title }.select()
    }

    /** Taps the toolbar's menu item [id], as the overflow menu would. */
    fun menu(fragment: Fragment, id: Int): Boolean =
        all(fragment.requireView()).filterIsInstance<Toolbar>().first().menu.performIdentifierAction(id, 0)

    /** Taps the view that shows [text], or the nearest of its parents that takes taps. */
    fun tap(root: View, text: String) {
        val label = all(root).filterIsInstance<TextView>().first { it.isShown && it.text?.toString() == text }
        generateSequence(label as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
    }

    /** Taps [text] in the popup window on screen (a cell's menu) once it shows it. */
    fun pickInPopup(text: String) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        com.garvira.android.AppRun.waitFor {
            app.latestPopupWindow?.takeIf { it.isShowing }?.let { popup -> all(popup.contentView).any { it is TextView && it.isShown && it.text?.toString() == text } } == true
        }
        tap(app.latestPopupWindow.contentView, text)
    }

    /** The texts of the dialog on top. */
    fun dialogTexts(): List<String> = texts(latestDialog().window!!.decorView)

    fun latestDialog(): Dialog = ShadowDialog.getLatestDialog()

    fun texts(root: View): List<String> = all(root).filter { it.visibility == View.VISIBLE && it is TextView }
        .mapNotNull { (it as TextView).text?.toString()?.takeIf(String::isNotBlank) }

    fun all(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf(view)
}
