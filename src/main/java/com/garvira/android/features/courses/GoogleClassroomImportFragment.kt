/*
 * Builds the Google variant of the classroom import dialog on top of BaseClassroomImportFragment,
 * supplying a grant type, a course cell style and a grant-access action. When the controller's
 * grant-access callback fires, Google sign-in starts with the classroom scopes request code. The
 * result returns through onActivityResult, which routes that code to onGoogleSignInResult. There a
 * successful sign-in triggers a silent Google authentication with the signed-in account and closes
 * the dialog.
 */
package com.garvira.android.features.courses

import android.app.Activity
import android.content.Intent
import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import app.auth.RequestCode
import com.garvira.android.components.CellView
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.models.GrantableCourse
import app.resources.DrawableIds
import app.resources.StringIds

class GoogleClassroomImportFragment : BaseClassroomImportFragment() {
  /**
   * The controller below passes its own "google" literal to the base class instead of reading this
   * property, so change both together.
   */
  override val grantTypeSlug = "google"

  override fun createSelectingController(
      onGrantableCourseClick: (GrantableCourse) -> Unit,
      onDismissClick: () -> Unit
  ): BaseClassroomImportFragment.BaseSelectingEpoxyController =
      SelectingEpoxyController(
          this, onGrantableCourseClick, ::requestGoogleClassroomScopes, onDismissClick)

  private fun onGoogleSignInResult(resultCode: Int) {
    if (resultCode == Activity.RESULT_OK) {
      // Only RESULT_OK does anything, so a cancelled sign-in leaves the dialog open; a null
      // account id also returns before the dispatch and the dismiss.
      val googleAccountId = googleSignInProxy.getAccountId(requireContext()) ?: return
      // Authenticate again silently with the signed-in account.
      store.dispatch(AuthRequests.AuthenticateGoogleSilent(googleAccountId))
      dismiss()
    }
  }

  private fun requestGoogleClassroomScopes() {
    googleSignInProxy.startSignIn(this, RequestCode.REQUEST_GOOGLE_CLASSROOM_SCOPES.requestCode)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Results with the scopes request code stop here and never reach super; every other code falls
    // through to the base class.
    if (requestCode == RequestCode.REQUEST_GOOGLE_CLASSROOM_SCOPES.requestCode) {
      onGoogleSignInResult(resultCode)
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
          owner, "google", onGrantableCourseClick, onGrantAccessClick, onDismissClick) {
    @StringRes
    override val insufficientAccessTextResId = StringIds.insufficient_access_google

    override fun buildGrantableCourseItemModel(
        grantableCourse: GrantableCourse,
        onClick: () -> Unit
    ) =
        CellView.DefaultCell(
            CellView.CellData(
                    startIconResId = DrawableIds.ic_google_classroom_icon,
                    title = grantableCourse.name)
                .apply { onClickAction = { onClick() } })
  }
}
