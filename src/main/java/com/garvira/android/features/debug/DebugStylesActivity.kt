/*
 * Hosts a tab strip with one tab per TabType and swaps a matching fragment into a container when a
 * tab is selected. The tabs are added before the listener is registered. If TabLayout selects the
 * first tab automatically while the tabs are being added, the listener does not hear of it.
 */
package com.garvira.android.features.debug

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout
import app.resources.ResourceIds
import app.resources.ViewIds

class DebugStylesActivity : AppCompatActivity() {

    private val tabSelectionListener = TabSelectionListener()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ResourceIds.activityDebugStyles)


        // Each tab stores its enum value as its tag so that onTabSelected can map the tab back to
        // a fragment. Tabs appear in enum declaration order.
        TabType.values().forEach { tabType ->
            with(findViewById<TabLayout>(ViewIds.tabLayout).newTab()) {
                tag = tabType
                text = tabType.title
                findViewById<TabLayout>(ViewIds.tabLayout).addTab(this)
            }
        }

        findViewById<TabLayout>(ViewIds.tabLayout).addOnTabSelectedListener(tabSelectionListener)
    }

    private inner class TabSelectionListener : TabLayout.OnTabSelectedListener {

        override fun onTabReselected(tab: TabLayout.Tab) {
            // Do nothing
        }

        override fun onTabUnselected(tab: TabLayout.Tab) {
            // Do nothing
        }

        override fun onTabSelected(tab: TabLayout.Tab) {
            // This cast relies on every tab carrying a TabType tag, which only onCreate sets.
            val fragment = when (tab.tag as TabType) {
                TabType.TEXT_APPEARANCES -> TextStylePreviewFragment()
                TabType.BUTTONS -> ReaderThemeFragment()
                // The Colors tab shows an empty plain Fragment.
                TabType.COLORS -> Fragment()
                TabType.COMPONENTS -> DebugComponentsFragment()
                TabType.OTHERS -> ReaderThemeAltFragment()
            }
            // replace keeps only one fragment in the container. commitAllowingStateLoss does not
            // throw after the state has been saved, but the change may then be lost on restore.
            supportFragmentManager
                .beginTransaction()
                .replace(ViewIds.fragmentContainer, fragment)
                .commitAllowingStateLoss()
        }
    }

    private val TabType.title: CharSequence
        get() = when (this) {
            TabType.TEXT_APPEARANCES -> "Fonts"
            TabType.BUTTONS -> "Buttons"
            TabType.COLORS -> "Colors"
            TabType.COMPONENTS -> "Components"
            TabType.OTHERS -> "Others"
        }

    private enum class TabType {
        TEXT_APPEARANCES,
        BUTTONS,
        COLORS,
        COMPONENTS,
        OTHERS
    }
}
