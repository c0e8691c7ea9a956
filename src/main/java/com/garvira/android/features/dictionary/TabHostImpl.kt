package com.garvira.android.features.dictionary

import androidx.fragment.app.FragmentManager
import com.garvira.android.features.dictionary.DictionaryFragment.DictionaryTab
import com.garvira.android.features.dictionary.DictionaryFragment.DictionaryTabs
import com.garvira.android.features.dictionary.DictionaryFragment.Props
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import res.R

/**
 * Feeds the tab renderer with the dictionary fragment's child fragment manager and views;
 * requireView throws before the view exists.
 */
internal class TabHostImpl(private val fragment: DictionaryFragment) : TabRenderer.Provider {
  override fun getFragmentManager(): FragmentManager {
    return fragment.childFragmentManager
  }

  override fun getTabLayout(): TabLayout {
    return fragment.requireView().findViewById(R.id.tabLayout)
  }

  override fun getTabContainerId(): Int {
    return R.id.tabContainer
  }

  override fun buildTabRendererProps(state: AppState): DictionaryTabs {
    // Built from the current key on each call, so tabs follow navigation.
    val props = Props.create(state, key = fragment.requireKey())
    return com.garvira.android.features.dictionary.DictionaryTabs(
      key = props.key,
      entry = props.entry,
    )
  }

  override fun getDefaultTabType(): DictionaryTab {
    return DictionaryTab.DEFINITIONS
  }

  override fun getAppBarLayout(): AppBarLayout? {
    return super.getAppBarLayout()
  }
}
