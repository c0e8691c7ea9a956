/*
 * Shows reading stats for the current auth id in a child container. The store connection made in
 * onViewCreated hands each selected id to showUserStats. That method swaps in a
 * UserReadingStatsFragment built with argumentsFor, or an empty Fragment when the id is null.
 */
package com.garvira.android.tabbar

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.features.stats.UserReadingStatsFragment
import com.garvira.android.flux.connect
import com.garvira.android.ui.base.CoroutineFragment

class MyStatsFragment : CoroutineFragment(ResourceIds.containerLayout) {

  private fun showUserStats(userId: String?) {
    val fragment = when(userId) {
      null -> Fragment()
      else -> {
        UserReadingStatsFragment().apply {
          arguments = UserReadingStatsFragment.argumentsFor(userId)
        }
      }
    }
    childFragmentManager
      .beginTransaction()
      .replace(ViewIds.fragmentContainer, fragment)
      .commitAllowingStateLoss()
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Passes viewLifecycleOwner, the view's lifecycle, rather than the fragment itself as
    // MyBooksFragment does.
    connect(store, viewLifecycleOwner, StatsAuthIdSelector) { userId, _ ->
      showUserStats(userId) }
  }

}
