package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import app.resources.StringIds

/** Shown by FeedbackAction.ShowAuthFailureDialog: the sign-in failed, with the error's "message" when it has one. */
class AuthFailureDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder.setTitle(StringIds.auth_failure_message)
        arguments?.getString("message")?.let { builder.setMessage(it) }
        builder.setPositiveButton(android.R.string.ok, null)
    }
}
