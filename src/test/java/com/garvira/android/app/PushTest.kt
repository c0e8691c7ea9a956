/*
 * Drives the app's messaging service directly, the way Firebase messaging would, after the tab bar
 * has been set up. One test hands the service a new token on a thread of its own and checks that
 * the token reaches the signed-in user on the server. The others wrap an intent's extras in a
 * RemoteMessage and deliver them. The tests then read the posted notifications from the
 * notification manager's shadow, and follow a notification's tap intent into a new tab bar
 * activity to check that the deep link is kept and which destination is shown.
 */
package com.garvira.android.app

import android.app.NotificationManager
import android.content.Intent
import android.content.Context
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.google.firebase.messaging.RemoteMessage
import com.garvira.android.tabbar.TabbarMainActivity
import app.resources.ViewIds
import com.garvira.android.extensions.navController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Push: Firebase messaging hands the service a new token (on its own thread) or a message. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PushTest {
    @get:Rule val app = MiscRun.App()
    private val server get() = app.server

    @Before fun setUp() {
        // Every test starts with the launcher activity already set up.
        Robolectric.buildActivity(TabbarMainActivity::class.java).setup()
    }

    /**
     * A new service instance is created for each call.
     */
    private fun service() = Robolectric.buildService(GarviraMessagingService::class.java).create().get()

    /** What Firebase messaging does with the system's message: wraps its extras and hands them to the service. */
    private fun deliver(message: Intent) = service().onMessageReceived(RemoteMessage(message.extras))

    /**
     * Read again on each access, so it reflects the notifications posted so far.
     */
    private val notifications get() =
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test fun aNewTokenIsSentForTheSignedInUser() {
        AppRun.signIn("alice", "alice-pass1")
        val service = service()
        // The token arrives off the main thread, as it does from Firebase; join makes sure the
        // send has returned before the server is checked.
        val thread = Thread { service.onNewToken("device-1") }
        thread.start(); thread.join()
        assertEquals("device-1", synchronized(server.data) { server.data.users["u1"]!!.deviceToken })
    }

    @Test fun aMessageIsNotifiedAndItsLinkOpensTheStore() {
        val message = Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("title", "New in the store")
            .putExtra("body", "Classics for the summer")
            .putExtra("url", "garvira://store/st2")
        deliver(message)
        // single() also fails if the message posted more than one notification.
        val notification = notifications.single()
        assertEquals("New in the store", shadowOf(notification).contentTitle)

        // The saved intent is the one a tap on the notification would send.
        val tap = shadowOf(notification.contentIntent).savedIntent
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java, tap).setup().get()
        assertEquals("garvira://store/st2", activity.deepLink.toString())
        assertEquals(ViewIds.storeDestination, activity.navController().currentDestination?.id)
    }

    @Test fun aMessageWithoutTextShowsNothing() {
        // Without a title or body, nothing is posted, even though there is a link.
        deliver(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("url", "garvira://home"))
        assertTrue(notifications.isEmpty())
    }
}
