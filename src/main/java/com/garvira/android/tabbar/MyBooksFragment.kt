/*
 * Shows the books for the current auth id in a child container. The store connection made in
 * onCreate hands each selected id to showUserBooks. That method swaps in a UserBooksFragment, or
 * an empty Fragment when the id is null.
 */
package com.garvira.android.tabbar

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.features.books.fragments.UserBooksFragment
import com.garvira.android.flux.connect
import com.garvira.android.ui.base.CoroutineFragment

class MyBooksFragment : CoroutineFragment(ResourceIds.containerLayout) {

  private fun showUserBooks(userId: String?) {

    val fragment = when(userId) {
      null -> Fragment()
      else -> UserBooksFragment.newInstance(userId)
    }

    // commitAllowingStateLoss lets the swap run even after state was saved, though the change can
    // be lost on restore.
    childFragmentManager
      .beginTransaction()
      .replace(ViewIds.fragmentContainer, fragment)
      .commitAllowingStateLoss()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    connect(store, this, BooksAuthIdSelector) { userId, _ ->
      showUserBooks(userId) }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

}
