/*
 * Runs the tab bar activity against the test server, with MiscRun.App starting the server and
 * providers before each test and, after it, waiting for the app to be idle before stopping the
 * server. One test makes a book update fail on the server and looks for the snackbar text on the
 * screen in front. The other writes an asset file where AssetsService looks, refreshes the
 * download states and reads them back, then deletes the form's folder and expects the entry to be
 * gone.
 */
package com.garvira.android.app

import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.garvira.android.assets.AssetsService
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.tabbar.TabbarMainActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Around the app's start: a feedback snackbar on the screen in front, what is downloaded on the device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class FeedbackTest {
    @get:Rule val app = MiscRun.App()
    /**
     * Read through the rule, which only sets the server in before().
     */
    private val server get() = app.server

    @Test fun aFailedBookUpdateShowsTheErrorSnackbar() {
        val activity = Robolectric.buildActivity(TabbarMainActivity::class.java).setup().get()
        AppRun.signIn("alice", "alice-pass1")
        AppRun.store.dispatch(FormsRequests.Update("f1", "Mine now"))
        AppRun.waitFor { "Something went wrong" in AppRun.texts(activity) }
        // The unchanged title shows the server refused the update; server.data is read under its
        // lock because the server's own thread writes to it.
        assertEquals("Pride and Prejudice", synchronized(server.data) { server.data.forms["f1"]!!.title })
    }

    @Test fun theDownloadStatesAreReadAgainFromTheDevice() {
        Robolectric.buildActivity(TabbarMainActivity::class.java).setup()
        // The file holds seven bytes, which is the size the state reports below.
        AssetsService.assetFile("f1", "seg-f1", "a1").apply { parentFile!!.mkdirs(); writeText("<html/>") }
        AppRun.store.dispatch(FormsActions.RefreshDownloadStates())
        AppRun.waitFor { AppRun.store.state.forms.downloadStates["f1"] != null }
        assertEquals(mapOf("seg-f1" to setOf("a1")), AppRun.store.state.forms.downloadStates["f1"]?.assets)
        assertEquals(7L, AppRun.store.state.forms.downloadStates["f1"]?.assetSizesInBytes?.get("a1"))

        // Once the form's folder is gone, a refresh drops the form's entry altogether.
        AssetsService.formDir("f1").deleteRecursively()
        AppRun.store.dispatch(FormsActions.RefreshDownloadStates())
        AppRun.waitFor { AppRun.store.state.forms.downloadStates["f1"] == null }
    }
}
