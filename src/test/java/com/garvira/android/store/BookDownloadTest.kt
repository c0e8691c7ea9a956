/*
 * Runs offline-download tests against a stub server that is started fresh before each test.
 * Screens.stop shuts it down after each test, once the app's requests have gone idle. One test
 * writes a file at the path AssetsService gives for an asset and checks that a body that does not
 * decrypt reads as null and is deleted. The other test starts a download from the book menu and
 * runs the AssetsService start commands by hand until the store shows the asset and its sizes. It
 * then restarts the application and deletes the book through the downloaded books' list, checking
 * that its folder is gone.
 */
package com.garvira.android.store

import android.text.format.Formatter
import android.view.View
import androidx.appcompat.widget.Toolbar
import app.resources.StringIds
import app.resources.ViewIds
import asset.Asset
import com.garvira.android.AppRun
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.openDownloadedBooks
import com.garvira.android.features.books.fragments.DownloadedBooksFragment
import com.garvira.android.profile.ProfileRun
import com.garvira.android.profile.ProfileRun.fragment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubserver.GarviraServer
import stubserver.Views

/** Downloading a book for offline reading from the book menu, the downloaded books' list, and the downloaded assets' file format. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BookDownloadTest {
    /**
     * Set again in each setUp, so every test talks to a server of its own.
     */
    private lateinit var server: GarviraServer

    @Before fun setUp() {
        server = AppRun.startServer()
        AppRun.bindAudioBookService()
    }

    /**
     * Screens.stop waits up to 5 s for the idling tracker before stopping, so a late reply cannot
     * land in the next test's app.
     */
    @After fun tearDown() = Screens.stop(server)

    /**
     * Both tests use this helper, so the file written by hand and the file a download writes sit
     * at the same AssetsService.assetFile path for asset id "a1".
     */
    private fun asset(formId: String) = Views.segmentationId(formId).let { Asset(formId, it, "a1", AssetsService.assetFile(formId, it, "a1")) }

    @Test fun aDownloadedFileThatDoesNotDecryptReadsAsNothingAndIsDropped() {
        val asset = asset("f1")
        // No download has made the form's folder yet, and writeBytes needs its parent directory to
        // exist.
        asset.file.parentFile!!.mkdirs()
        // A password, then a body that was not encrypted under it.
        asset.file.writeBytes(byteArrayOf(3) + "abc".toByteArray() + ByteArray(32) { it.toByte() })
        // The body does not decrypt, so readDecrypted gives null and also removes the file, which
        // the next line checks.
        assertNull(asset.readDecrypted())
        assertFalse(asset.file.exists())
    }

    @Test fun theBookMenuDownloadsTheBookWhichAfterARestartIsListedWithItsSizeAndDeletedThere() {
        AppRun.signIn("alice", "alice-pass1")
        val before = Screens.startTabBar()
        before.openBook("f1")
        Screens.waitForText(before, "Pride and Prejudice")
        Screens.openBookMenu(before)
        Screens.tap(before, "Download for offline reading")
        // Robolectric only records started services, so each poll runs the queued AssetsService
        // commands; the comparison with true turns a missing download state (null) into false.
        AppRun.waitFor { Screens.runAssetsService(); AppRun.store.state.forms.downloadStates["f1"]?.let { state -> state.assets.values.any { "a1" in it } && state.assetSizesInBytes.isNotEmpty() } == true }
        assertTrue(asset("f1").decryptToString()!!.contains("It is a truth universally acknowledged"))
        // The stub server records each download as user/form/asset.
        assertTrue("u1/f1/a1" in server.data.assetDownloads)
        val folder = AssetsService.formDir("f1")
        // The size counts every file under the form's folder, not only the asset file, because the
        // list shows the folder's total.
        val size = folder.walk().filter { it.isFile }.sumOf { it.length() }

        // A restart: the application starts again with a fresh store, which holds no book's details.
        val app = RuntimeEnvironment.getApplication()
        // Screens.stop's comment notes that onTerminate stops Koin; onCreate then builds the app
        // again with an empty store.
        app.onTerminate()
        app.onCreate()
        // With no form f1 in the store, the title shown next cannot come from details cached
        // before the restart.
        assertNull(AppRun.store.state.forms.objects["f1"])
        val activity = Screens.startTabBar()
        activity.openDownloadedBooks()
        // The expected text is built with the same string resource and formatter as the list, so
        // number and unit formatting match.
        val shown = activity.getString(StringIds.downloadedSize, Formatter.formatShortFileSize(activity, size))
        ProfileRun.waitForTexts(activity, 30_000) { "Pride and Prejudice" in it && shown in it }

        val toolbar = ProfileRun.waitForValue { fragment<DownloadedBooksFragment>(activity)?.view }.findViewById<Toolbar>(ViewIds.toolbar)
        // Edit mode rebuilds the list with selection cells, which the next wait depends on.
        toolbar.menu.performIdentifierAction(ViewIds.menuEdit, 0)
        // The list is built again with selectable cells before a tap selects.
        AppRun.waitFor { activity.findViewById<View>(com.garvira.android.R.id.ivSelection)?.isShown == true }
        // A finger on the title reaches the row that takes taps around it.
        generateSequence<View>(Screens.views(activity, "Pride and Prejudice").single()) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        // Delete only becomes enabled once a row is selected.
        AppRun.waitFor { toolbar.menu.findItem(ViewIds.menuDelete).isEnabled }
        toolbar.menu.performIdentifierAction(ViewIds.menuDelete, 0)
        // The confirmation dialog's button is the last "delete" text shown, and that is the one
        // Screens.tap picks.
        Screens.tap(activity, activity.getString(StringIds.delete))
        AppRun.waitFor { !folder.exists() }
        ProfileRun.waitForTexts(activity, 30_000) { activity.getString(StringIds.noDownloadedBooks) in it }
    }
}
