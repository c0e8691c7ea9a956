package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import app.resources.StringIds

/**
 * Shown by FeedbackAction.ShowMissing{Google,Microsoft}ClassroomScopesDialog: the classes could not
 * be read because the sign-in with "provider" did not grant access to them.
 */
class MissingClassroomScopesDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder.setMessage(
            if (arguments?.getString("provider") == "microsoft") StringIds.missing_microsoft_classroom_scopes
            else StringIds.missing_google_classroom_scopes
        ).setPositiveButton(android.R.string.ok, null)
    }
}
