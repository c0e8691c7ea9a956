package com.garvira.android.store

import asset.Asset
import com.garvira.android.AppRun
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.openBook
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.GarviraServer
import stubserver.Views

/** Downloading a book for offline reading from the book menu, and the downloaded assets' file format. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BookDownloadTest {
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    @After fun tearDown() = Screens.stop(server)

    private fun asset(formId: String) = Views.segmentationId(formId).let { Asset(formId, it, "a1", AssetsService.assetFile(formId, it, "a1")) }

    @Test fun aDownloadedFileThatDoesNotDecryptReadsAsNothingAndIsDropped() {
        val asset = asset("f1")
        asset.file.parentFile!!.mkdirs()
        // A password, then a body that was not encrypted under it.
        asset.file.writeBytes(byteArrayOf(3) + "abc".toByteArray() + ByteArray(32) { it.toByte() })
        assertNull(asset.readDecrypted())
        assertFalse(asset.file.exists())
    }

    @Test fun theBookMenuDownloadsTheBookForOfflineReading() {
        AppRun.signIn("alice", "alice-pass1")
        val activity = Screens.startTabBar()
        activity.openBook("f1")
        Screens.waitForText(activity, "Pride and Prejudice")
        Screens.openBookMenu(activity)
        Screens.tap(activity, "Download for offline reading")
        AppRun.waitFor(30_000) { Screens.runAssetsService(); AppRun.store.state.forms.downloadStates["f1"]?.assets?.values?.any { "a1" in it } == true }
        assertTrue(asset("f1").decryptToString()!!.contains("It is a truth universally acknowledged"))
        assertTrue("u1/f1/a1" in server.data.assetDownloads)
    }
}
