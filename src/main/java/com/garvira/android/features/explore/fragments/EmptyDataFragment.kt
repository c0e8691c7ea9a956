/*
 * Shows an empty-data placeholder whose title and subtitle depend on whether the current user's
 * account type is STUDENT. Its one button is wired to a stateless handler object that opens
 * downloaded books from the Context the click supplies.
 */
package com.garvira.android.features.explore.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import com.garvira.android.R
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.extensions.openDownloadedBooks
import com.garvira.android.models.AccountType
import com.garvira.android.ui.base.CoroutineFragment

class EmptyDataFragment : CoroutineFragment(R.layout.empty_data_fragment) {

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(
      view,
      savedInstanceState,
    )

    val placeholder = view.findViewById<EmptyDataSourcePlaceholder>(R.id.root)
    // With no current user the ?. chain yields null, which is not STUDENT, so the general strings
    // are used.
    val titleResId = if (store.state.currentUser?.accountType == AccountType.STUDENT) {
      R.string.empty_data_title_student
    } else {
      R.string.empty_data_title
    }
    val subtitleResId = if (store.state.currentUser?.accountType == AccountType.STUDENT) {
      R.string.empty_data_subtitle_student
    } else {
      R.string.empty_data_subtitle
    }
    placeholder.bind(
      EmptyDataSourcePlaceholder.PlaceholderData(
        titleResId = titleResId,
        subtitleResId = subtitleResId,
        imageResId = R.drawable.empty_data,
        button1 = EmptyDataSourcePlaceholder.ButtonData(
          textResId = R.string.empty_data_action,
        ).apply {
          action = ContextActionHandler
        }
      )
    )
  }

  /**
   * A singleton holds no fragment reference, so the button's action captures nothing beyond the
   * Context it is given.
   */
  private object ContextActionHandler : (Context) -> Unit {
    override operator fun invoke(it: Context) {
      it.openDownloadedBooks()
    }
  }
}
