package com.garvira.android

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.media.MediaBrowserServiceCompat
import com.garvira.android.features.audiobook.AudioBookService
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import java.io.File
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.GarviraServer
import tw.geothings.rekotlin.StoreType

/** What the tests share to run the program as a phone would: the stand-in server, the system's service binding, the store, waiting, what the screen shows. */
object AppRun {
    fun startServer(): GarviraServer = GarviraServer.start(System.getProperty("garvira.server.port", "8480").toInt())

    /**
     * What the phone's system does for the app's screens that Robolectric leaves out: it creates the
     * process-lifecycle provider the manifest declares (StatePersistence follows that lifecycle), and
     * hands the audiobook service's binder to the app's binding.
     */
    fun bindAudioBookService() {
        freshProcessLifecycle()
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AudioBookService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioBookService::class.java),
            service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)),
        )
    }

    /**
     * Each test is a fresh process: the process lifecycle counts the activities started in it from
     * zero (Robolectric keeps the library's static instance between tests and never stops their activities).
     */
    private fun freshProcessLifecycle() {
        val owner = ProcessLifecycleOwner.get()
        fun set(name: String, value: Any) = ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(owner, value)
        set("mStartedCounter", 0); set("mResumedCounter", 0); set("mPauseSent", true); set("mStopSent", true)
        set("mRegistry", LifecycleRegistry(owner))
    }

    /** The app's store, as Koin hands it to the screens. */
    val store: StoreType<AppState> get() = GlobalContext.get().get()

    /** Runs the main looper until [condition] holds (network answers arrive on it), or fails after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }

    /** Signs in through the app's own request, as the login screen does, and waits for the user. */
    fun signIn(username: String, password: String) {
        store.dispatch(AuthRequests.AuthenticatePassword(username, password))
        waitFor { store.state.currentUser != null }
    }

    /** The texts the activity shows, in order. */
    fun texts(activity: Activity): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && !view.text.isNullOrBlank()) texts += view.text.toString()
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    /** Prints the texts the activity shows and writes its PNG under target/screenshots. */
    fun show(activity: Activity, name: String): List<String> {
        val root = activity.window.decorView
        val texts = texts(activity)
        println("== $name: ${activity.javaClass.simpleName}\n" + texts.joinToString("\n"))
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name: ${file.absolutePath}")
        return texts
    }
}
