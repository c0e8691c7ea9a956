/*
 * Builds the Microsoft variant of the classroom import dialog on top of
 * BaseClassroomImportFragment, with its own grant type, icon and insufficient-access text. The
 * controller's grant-access callback starts Microsoft auth with a Graph provider from AppConfig.
 * Results are handled in onActivityResult, which matches the MICROSOFT_AUTH request code and
 * passes them to onMicrosoftSilentResult. Unlike the Google variant, this fragment does not
 * dismiss itself here.
 */
package com.garvira.android.features.courses

import android.content.Intent
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import app.auth.AppConfig
import app.auth.RequestCode
import com.garvira.android.components.CellView
import com.garvira.android.models.GrantableCourse
import app.login.flow.onMicrosoftSilentResult
import app.login.flow.startMicrosoftAuthFromFragment
import app.resources.DrawableIds
import app.resources.StringIds

class MicrosoftClassroomImportFragment : BaseClassroomImportFragment() {
  /**
   * The controller passes the same "microsoft" literal to its base rather than reading this value,
   * so both must stay equal.
   */
  override val grantTypeSlug = "microsoft"

  override fun createSelectingController(
      onGrantableCourseClick: (GrantableCourse) -> Unit,
      onDismissClick: () -> Unit
  ): BaseClassroomImportFragment.BaseSelectingEpoxyController =
      SelectingEpoxyController(
          this, onGrantableCourseClick, ::requestMicrosoftScopes, onDismissClick)

  private fun requestMicrosoftScopes() {
    // Nothing keeps this provider, so the result handler below builds its own from the same
    // factory.
    startMicrosoftAuthFromFragment(AppConfig.createMicrosoftGraphProvider())
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only MICROSOFT_AUTH results go to onMicrosoftSilentResult, which receives both resultCode and
    // data, with the graph config the sign-in started with. Every other code reaches super.
    if (requestCode == RequestCode.MICROSOFT_AUTH.requestCode) {
      onMicrosoftSilentResult(resultCode, data, AppConfig.createMicrosoftGraphProvider())
    } else {
      super.onActivityResult(requestCode, resultCode, data)
    }
  }

  private class SelectingEpoxyController(
      owner: LifecycleOwner,
      onGrantableCourseClick: (GrantableCourse) -> Unit,
      onGrantAccessClick: () -> Unit,
      onDismissClick: () -> Unit
  ) :
      BaseClassroomImportFragment.BaseSelectingEpoxyController(
          owner,
          "microsoft",
          onGrantableCourseClick,
          onGrantAccessClick,
          onDismissClick) {
    @StringRes
    override val insufficientAccessTextResId = StringIds.insufficient_access_microsoft

    /**
     * Each course becomes one cell with the Microsoft icon and the course name, and tapping it
     * runs the onClick the base controller supplies.
     */
    override fun buildGrantableCourseItemModel(
        grantableCourse: GrantableCourse,
        onClick: () -> Unit
    ) =
        CellView.DefaultCell(
            CellView.CellData(
                    startIconResId = DrawableIds.ic_microsoft_classroom_icon,
                    iconTintResId = 0,
                    title = grantableCourse.name)
                .apply { onClickAction = { onClick() } })
  }
}
