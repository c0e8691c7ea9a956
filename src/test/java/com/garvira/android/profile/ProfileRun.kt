package com.garvira.android.profile

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.garvira.android.AppRun
import com.garvira.android.tabbar.TabbarMainActivity
import org.robolectric.Robolectric

/** What these tests share: a signed-in tab bar, the fragments and dialogs it shows, taps on texts. */
object ProfileRun {
    fun signedInTabbar(username: String = "alice"): TabbarMainActivity {
        AppRun.signIn(username, "$username-pass1")
        return Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
    }

    /** The fragments the activity holds, children included. */
    fun fragments(activity: FragmentActivity): List<Fragment> {
        fun of(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + (if (it.isAdded) of(it.childFragmentManager) else emptyList()) }
        return of(activity.supportFragmentManager)
    }

    inline fun <reified T : Fragment> fragment(activity: FragmentActivity): T? = fragments(activity).filterIsInstance<T>().lastOrNull { it.isAdded }

    /** The texts of the activity and of the dialogs it shows. */
    fun texts(activity: FragmentActivity): List<String> = AppRun.texts(activity) +
        fragments(activity).filterIsInstance<DialogFragment>().mapNotNull { it.dialog?.window?.decorView }.flatMap(::texts)

    fun texts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && !view.text.isNullOrBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return texts
    }

    /** Taps the view showing [text] (in the activity or a dialog), or the nearest clickable view around it. */
    fun tap(activity: FragmentActivity, text: String) {
        val roots = listOf(activity.window.decorView) + fragments(activity).filterIsInstance<DialogFragment>().mapNotNull { it.dialog?.window?.decorView }
        fun find(view: View): View? {
            if (view.visibility != View.VISIBLE) return null
            if (view is TextView && view.text?.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        fun clickable(view: View): View? {
            if (view.isClickable) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) clickable(view.getChildAt(i))?.let { return it }
            return null
        }
        var view: View? = roots.firstNotNullOfOrNull(::find) ?: error("no \"$text\" in ${texts(activity)}")
        // The nearest clickable view: the text's or an ancestor's, else one inside the nearest ancestor that holds one.
        while (view != null && clickable(view) == null) view = view.parent as? View
        checkNotNull(view?.let(::clickable)) { "nothing clickable around \"$text\"" }.performClick()
    }

    /** Stops the server; MainApplication.onTerminate stops Koin, which the next test's application starts again. */
    fun stop(server: stubserver.GarviraServer) {
        // Answers still on their way are let in first, so none reaches the next test's store.
        val end = System.currentTimeMillis() + 1_000
        while (System.currentTimeMillis() < end) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        server.stop()
    }

    /** Waits until [condition] holds of the texts the activity and its dialogs show; a timeout names them. */
    fun waitForTexts(activity: FragmentActivity, timeoutMs: Long = 30_000, condition: (List<String>) -> Boolean) {
        try {
            AppRun.waitFor(timeoutMs) { condition(texts(activity)) }
        } catch (e: IllegalStateException) {
            throw AssertionError("not seen in ${texts(activity)}", e)
        }
    }

    /** Waits for [get] to give a value; screens a slow machine shows late get 30 s. */
    fun <T> waitForValue(get: () -> T?): T {
        var value: T? = null
        AppRun.waitFor { value = get(); value != null }
        return value!!
    }
}
