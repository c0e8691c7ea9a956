package com.garvira.android.store

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.garvira.android.AppRun
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.navController
import com.garvira.android.tabbar.TabbarMainActivity
import app.auth.IdlingTracker
import androidx.recyclerview.widget.RecyclerView
import org.koin.core.context.GlobalContext
import org.koin.core.qualifier.named
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.GarviraServer

/** What the store area's tests share: starting the tab bar, finding and tapping what the user sees (dialogs included). */
object Screens {
    /**
     * Lets the app's requests finish, then stops the server (a request still running would answer
     * into the next test's app); MainApplication.onTerminate stops Koin.
     */
    fun stop(server: GarviraServer) {
        runCatching { AppRun.waitFor(5_000) { GlobalContext.get().get<IdlingTracker>(named("appIdlingResource")).isIdleNow } }
        server.stop()
    }

    /** The launcher, once its first destination shows its content (the feed when signed in, else the store). */
    fun startTabBar(): TabbarMainActivity =
        Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get().also { activity ->
            AppRun.waitFor { texts(activity).let { "Write something…" in it || "Classics" in it } }
        }

    /** The activity's window, then the dialogs shown over it, newest last. */
    private fun roots(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter(Dialog::isShowing).mapNotNull { it.window?.decorView }

    /** The shown views whose text is [text], in order. */
    fun views(activity: Activity, text: String): List<TextView> {
        val found = mutableListOf<TextView>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text?.toString() == text) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        roots(activity).forEach(::walk)
        return found
    }

    /** The texts shown, dialogs included. */
    fun texts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && !view.text.isNullOrBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        roots(activity).forEach(::walk)
        return texts
    }

    /** Taps the last shown [text] (a dialog's before the screen's), as a finger would: the nearest view that takes taps, or the list row. */
    fun tap(activity: Activity, text: String) {
        waitForText(activity, text)
        tapView(views(activity, text).last())
    }

    fun tapView(shown: View) {
        var view: View = shown
        while (true) {
            if (view.hasOnClickListeners() && view.isEnabled) { view.performClick(); break }
            val parent = view.parent as? View ?: error("nothing takes a tap on $shown")
            if (parent is AdapterView<*>) {
                val position = parent.getPositionForView(view)
                parent.performItemClick(view, position, parent.getItemIdAtPosition(position)); break
            }
            view = parent
        }
        AppRun.waitFor { true }
    }

    /** Taps the [text] nearest to the shown [anchor]: the one in the smallest view holding both. */
    fun tapNear(activity: Activity, anchor: String, text: String) {
        AppRun.waitFor { views(activity, anchor).isNotEmpty() && views(activity, text).isNotEmpty() }
        var row: View = views(activity, anchor).first()
        while (views(activity, text).none { it.isDescendantOf(row) }) row = row.parent as View
        tapView(views(activity, text).first { it.isDescendantOf(row) })
    }

    fun View.isDescendantOf(ancestor: View): Boolean {
        var v: View? = this
        while (v != null) { if (v === ancestor) return true; v = v.parent as? View }
        return false
    }

    /** The destination the tab bar's navigation shows. */
    fun destination(activity: Activity): Int? = activity.navController().currentDestination?.id

    /** The fragment shown by the tab bar's nav host. */
    fun shownFragment(activity: FragmentActivity): Fragment? =
        activity.supportFragmentManager.fragments.firstNotNullOfOrNull { it.childFragmentManager.primaryNavigationFragment }

    /** Waits for [text] to show, scrolling the shown lists down (then back to the top) as a user looking for it would. */
    fun waitForText(activity: Activity, text: String, timeoutMs: Long = 30_000) = try {
        AppRun.waitFor(timeoutMs) { text in texts(activity) || run { scrollLists(activity); false } }
    } catch (e: IllegalStateException) {
        throw AssertionError("\"$text\" is not shown; shown: ${texts(activity)}", e)
    }

    private fun scrollLists(activity: Activity) {
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is RecyclerView && view.canScrollVertically(1) || view is RecyclerView && view.canScrollVertically(-1)) {
                if (view.canScrollVertically(1)) view.scrollBy(0, view.height / 2) else view.scrollToPosition(0)
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        roots(activity).forEach(::walk)
    }

    /** Taps the book page's toolbar menu item, which opens the book's action sheet. */
    fun openBookMenu(activity: FragmentActivity) {
        val toolbar = shownFragment(activity)!!.requireView().findViewById<Toolbar>(app.resources.ViewIds.toolbar)
        toolbar.menu.performIdentifierAction(toolbar.menu.getItem(0).itemId, 0)
        AppRun.waitFor { true }
    }

    /** What the system does with the download service the app starts: runs each start command given it. */
    fun runAssetsService() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var service: AssetsService? = null
        var startId = 0
        generateSequence { app.nextStartedService }.filter { it.component?.className == AssetsService::class.java.name }.forEach { intent: Intent ->
            val running = service ?: Robolectric.buildService(AssetsService::class.java, intent).create().get().also { service = it }
            running.onStartCommand(intent, 0, ++startId)
        }
    }
}
