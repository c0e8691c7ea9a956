package com.garvira.android

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import app.resources.ViewIds
import com.garvira.android.components.FormField
import com.garvira.android.features.login.LoginActivity
import com.garvira.android.features.login.oauth.OAuthRequestActivity
import com.garvira.android.flux.states.LoginStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** What the sign-in tests of both builds share: the login screen as the app starts it, taps and typing on it, its dialogs, the providers' pages. */
object LoginRun {
    /** The login activity that [from] started, as the system starts it. */
    fun startedLogin(from: Activity): LoginActivity {
        AppRun.waitFor { shadowOf(from).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        return Robolectric.buildActivity(LoginActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
            .also { AppRun.waitFor { it.supportFragmentManager.findFragmentById(ViewIds.fragmentContainer) != null } }
    }

    fun findText(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the view showing [text], or the tappable view holding it. */
    fun tap(root: View, text: String) {
        AppRun.waitFor(5_000) {
            // Lays the screen out, as the next frame would, so lists make their rows.
            root.measure(View.MeasureSpec.makeMeasureSpec(1232, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2673, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 1232, 2673)
            findText(root, text) != null
        }
        var view: View = findText(root, text)!!
        // A list's cell takes taps on its action view, over the row.
        while (!view.isClickable && view.findViewById<View>(R.id.actionView)?.isClickable != true && view.parent is View) view = view.parent as View
        (view.findViewById<View>(R.id.actionView)?.takeIf { !view.isClickable } ?: view).performClick()
        AppRun.waitFor { true }
    }

    fun tap(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        AppRun.waitFor { true }
    }

    fun type(activity: Activity, fieldId: Int, text: String) =
        activity.findViewById<FormField>(fieldId).input.setText(text)

    fun status() = AppRun.store.state.auth.loginStatus

    /** Waits until the login screen is on [step] and shows the view [viewId] (the store answers on its own thread). */
    fun showing(activity: Activity, step: LoginStatus, viewId: Int) =
        AppRun.waitFor { status() == step && activity.findViewById<View>(viewId)?.isShown == true }

    fun dialogRoot(activity: FragmentActivity): View = shownDialog(activity).dialog!!.window!!.decorView

    fun shownDialog(activity: FragmentActivity): DialogFragment {
        AppRun.waitFor { allFragments(activity).any { it is DialogFragment && it.dialog?.isShowing == true } }
        return allFragments(activity).filterIsInstance<DialogFragment>().last { it.dialog?.isShowing == true }
    }

    fun allFragments(activity: FragmentActivity) =
        activity.supportFragmentManager.fragments.flatMap { listOf(it) + it.childFragmentManager.fragments }

    /**
     * The provider's authorization page, as the provider answers it: the page the login screen
     * started redirects to the app with [code] (as [field]) and the state it was sent; its result goes back.
     */
    fun answerProviderPage(from: Activity, code: String, field: String = "code") {
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(OAuthRequestActivity::class.java.name, started.intent.component?.className)
        val page = Robolectric.buildActivity(OAuthRequestActivity::class.java, started.intent).setup().get()
        val request = started.intent.getParcelableExtra<Uri>("request_uri")!!
        val redirect = started.intent.getParcelableExtra<Uri>("redirect_uri")!!
        val webView = generateSequence(listOf<View>(page.window.decorView)) { views ->
            views.flatMap { v -> if (v is ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }.ifEmpty { null }
        }.flatten().filterIsInstance<WebView>().first()
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView,
            redirect.buildUpon().appendQueryParameter(field, code).appendQueryParameter("state", request.getQueryParameter("state")).build().toString())
        assertTrue(page.isFinishing)
        shadowOf(from).receiveResult(started.intent, shadowOf(page).resultCode, shadowOf(page).resultIntent)
    }

    fun signedIn() = AppRun.waitFor { AppRun.store.state.currentUser != null }
}
