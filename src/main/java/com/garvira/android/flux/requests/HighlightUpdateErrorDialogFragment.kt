/*
 * Shows a titled error dialog with a single confirm button, used when a highlight update fails.
 */
package com.garvira.android.flux.requests

import androidx.appcompat.app.AlertDialog
import com.garvira.android.flux.actions.FeedbackAction
import app.resources.StringIds

class HighlightUpdateErrorDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder.setTitle(StringIds.errorDialogTitle).setPositiveButton(StringIds.errorDialogConfirm, null)
    }

}
