package com.garvira.android.features.courses

import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.CellView
import com.garvira.android.models.GrantableCourse

/**
 * The caller supplies the slug, and it is passed to both the base fragment and the controller, so
 * both use the same grant type. It is kept in the arguments, so a re-created fragment has it too.
 */
class GenericClassroomImportFragment() : BaseClassroomImportFragment() {

  constructor(grantTypeSlug: String) : this() {
    arguments = bundleOf("grant_type_slug" to grantTypeSlug)
  }

  override val grantTypeSlug: String
    get() = requireNotNull(requireArguments().getString("grant_type_slug"))

  override fun createSelectingController(
      onGrantableCourseClick: (GrantableCourse) -> Unit,
      onDismissClick: () -> Unit
  ): BaseClassroomImportFragment.BaseSelectingEpoxyController =
      SelectingEpoxyController(this, grantTypeSlug, onGrantableCourseClick, onDismissClick)

  /**
   * No grant-access callback is passed here. Naming onDismissClick skips that parameter.
   */
  private class SelectingEpoxyController(
      owner: LifecycleOwner,
      grantTypeSlug: String,
      onGrantableCourseClick: (GrantableCourse) -> Unit,
      onDismissClick: () -> Unit
  ) :
      BaseClassroomImportFragment.BaseSelectingEpoxyController(
          owner, grantTypeSlug, onGrantableCourseClick, onDismissClick = onDismissClick) {
    // 0 is never a valid Android resource id, so this flavour names no insufficient-access text.
    @StringRes override val insufficientAccessTextResId = 0

    override fun buildGrantableCourseItemModel(
        grantableCourse: GrantableCourse,
        onClick: () -> Unit
    ) =
        CellView.DefaultCell(
            CellView.CellData(title = grantableCourse.name).apply { onClickAction = { onClick() } })
  }
}
