/*
 * Starts the developer style gallery directly, checks its tab labels in order, then selects each
 * tab and checks which fragment class fills the fragment container. Tabs are visited as 1, 2, 3, 4
 * and then 0. This way the first tab is also reached by switching back to it, not only through the
 * initial state.
 */
package com.garvira.android.features.debug

import app.resources.ViewIds
import com.garvira.android.AppRun
import com.garvira.android.MiscRun
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The developer style gallery, started directly (nothing in the app opens it): its tabs show their screens. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DebugStylesTest {
    @get:Rule val app = MiscRun.App(bindAudio = false)

    @Test fun eachTabOfTheGalleryOpensItsScreen() {
        val activity = Robolectric.buildActivity(DebugStylesActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(ViewIds.tabLayout)
        assertEquals(listOf("Fonts", "Buttons", "Colors", "Components", "Others"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // screens[i] is the fragment class expected under tab i; the Colors tab is expected to
        // show a plain Fragment.
        val screens = listOf(TextStylePreviewFragment::class.java, ReaderThemeFragment::class.java, androidx.fragment.app.Fragment::class.java,
            DebugComponentsFragment::class.java, ReaderThemeAltFragment::class.java)
        for (i in listOf(1, 2, 3, 4, 0)) {
            tabs.getTabAt(i)!!.select()
            // Fragment transactions settle after the tab is selected, so the check waits until the
            // container's fragment is resumed before reading its class.
            AppRun.waitFor { activity.supportFragmentManager.findFragmentById(ViewIds.fragmentContainer)?.isResumed == true }
            assertEquals(screens[i], activity.supportFragmentManager.findFragmentById(ViewIds.fragmentContainer)!!.javaClass)
        }
    }
}
