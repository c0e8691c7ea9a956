package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import app.resources.StringIds
import com.garvira.android.app.MainApplication

/**
 * Shown by FeedbackAction.ShowForcedUpdateDialog ("forced": not cancelable, its one button opens the
 * store listing) and ShowRecommendedUpdateDialog (the user may also choose later).
 */
class UpdateDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    private val forced: Boolean
        get() = arguments?.getBoolean("forced") == true

    override val cancelable: Boolean
        get() = !forced

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder.setMessage(if (forced) StringIds.update_required_message else StringIds.update_available_message)
            .setPositiveButton(StringIds.update_app) { _, _ -> MainApplication.app.openPlayStoreListing() }
        if (!forced) {
            builder.setNegativeButton(StringIds.update_later, null)
        }
    }
}
