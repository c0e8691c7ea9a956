/*
 * Adapts a DictionaryEntryFragment to TabRenderer.Provider, giving the tab renderer the fragment's
 * child fragment manager, its tabLayout view, the tabContainer id and DictionaryTabs built from
 * app state. Nothing is cached: each property reads the fragment again when accessed.
 */
package com.garvira.android.features.dictionary

import androidx.fragment.app.FragmentManager
import com.garvira.android.features.dictionary.DictionaryEntryFragment.DictionaryTab
import com.garvira.android.features.dictionary.DictionaryEntryFragment.DictionaryTabs
import com.garvira.android.features.dictionary.DictionaryEntryFragment.Props
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.garvira.android.R

internal class TabHostImpl(private val fragment: DictionaryEntryFragment) : TabRenderer.Provider {
  override val fragmentManager: FragmentManager
    get() = fragment.childFragmentManager

  /**
   * requireView throws if the fragment's view is not created yet or already destroyed, so this is
   * only usable while the view exists.
   */
  override val tabLayout: TabLayout
    get() = fragment.requireView().findViewById(R.id.tabLayout)

  override val tabContainerId: Int
    get() = R.id.tabContainer

  override fun buildTabRendererProps(state: AppState): DictionaryTabs {
    // Only the key and entry from the derived props reach the tabs.
    val props = Props.create(state, key = fragment.requireKey())
    return fragment.DictionaryTabs(
      key = props.key,
      entry = props.entry,
    )
  }

  override val defaultTabType: DictionaryTab
    get() = DictionaryTab.DEFINITIONS

  /**
   * Keeps the interface's default app bar.
   */
  override val appBarLayout: AppBarLayout?
    get() = super.appBarLayout
}
