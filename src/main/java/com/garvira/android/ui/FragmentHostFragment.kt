package com.garvira.android.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.resources.LayoutIds
import app.resources.ViewIds

/**
 * Bottom sheet that shows the fragment returned by [createContent].
 */
abstract class FragmentHostFragment : BaseBottomSheetFragment(LayoutIds.include_content_host) {

  protected abstract fun createContent(): Fragment

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Runs when content_host holds no fragment yet, and the commit still goes through after state
    // has been saved.
    if (childFragmentManager.findFragmentById(ViewIds.content_host) == null) createContent().let { content ->
      childFragmentManager.beginTransaction()
        .replace(ViewIds.content_host, content)
        .commitAllowingStateLoss()
    }
  }
}
