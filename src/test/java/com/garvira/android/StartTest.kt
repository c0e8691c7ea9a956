package com.garvira.android

import app.auth.StatePersistence
import com.garvira.android.flux.states.AppState
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubserver.GarviraServer

/**
 * The program's start, as a phone starts it (the README's start command): the stand-in API server
 * on the port the setting `garvira.server.port` names, then the manifest's application and the
 * launcher activity; prints the texts on the screen and writes a PNG of it to target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() = server.stop()

    @Test fun theLauncherShowsTheTabBarAndItsFirstDestination() {
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.waitFor { AppRun.store.state.explore.homeStoreId != null }
        AppRun.waitFor(3_000) { "Classics" in AppRun.texts(activity) }
        assertTrue("Explore" in AppRun.show(activity, "start"))
    }

    @Test fun theSignedInUserIsBackAfterARestart() {
        Robolectric.buildActivity(TabbarMainActivity::class.java).setup()
        AppRun.signIn("alice", "alice-pass1")
        val restored = StatePersistence.loadInitialState { AppState() }
        assertEquals("u1", restored.auth.id)
        assertEquals(AppRun.store.state.auth.token, restored.auth.token)
    }
}
