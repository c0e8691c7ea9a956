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
import androidx.media.MediaBrowserServiceCompat
import com.garvira.android.features.audiobook.AudioBookService
import com.garvira.android.tabbar.TabbarMainActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.GarviraServer

/**
 * The program's start, as a phone starts it: the stand-in API server on the port the setting
 * `garvira.server.port` names, then the manifest's application and the launcher activity. Prints
 * the texts on the screen and writes a PNG of it to target/screenshots (the README's start command).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    private lateinit var server: GarviraServer

    @Before fun startServer() {
        server = GarviraServer.start(System.getProperty("garvira.server.port", "8480").toInt())
        bindAudioBookService()
    }

    @After fun stopServer() = server.stop()

    @Test fun theLauncherShowsTheTabBarAndItsFirstDestination() {
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val texts = show(activity, "start")
        assertTrue(texts.isNotEmpty())
    }

    companion object {
        /** What the phone's system does when the app binds its audiobook service: hands it the service's binder. */
        fun bindAudioBookService() {
            val app = RuntimeEnvironment.getApplication()
            val service = Robolectric.buildService(AudioBookService::class.java).create().get()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, AudioBookService::class.java),
                service.onBind(Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)),
            )
        }

        /** Prints the texts the activity shows and writes its PNG under target/screenshots. */
        fun show(activity: Activity, name: String): List<String> {
            val root = activity.window.decorView
            val texts = mutableListOf<String>()
            fun walk(view: View) {
                if (view.visibility != View.VISIBLE) return
                if (view is TextView && !view.text.isNullOrBlank()) texts += view.text.toString()
                if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
            }
            walk(root)
            println("== $name: ${activity.javaClass.simpleName}\n" + texts.joinToString("\n"))
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== $name: ${file.absolutePath}")
            return texts
        }
    }
}
