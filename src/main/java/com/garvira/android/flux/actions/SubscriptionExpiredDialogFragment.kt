/*
 * A dialog telling the user that their subscription has expired, with a separate message for
 * teachers; OK only closes it.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import app.resources.StringIds

/** Shown by FeedbackAction.ShowSubscriptionExpiredDialog; a teacher ("is_teacher") is told how to renew. */
class SubscriptionExpiredDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        // A missing argument, or no arguments at all, counts as not a teacher and gets the general
        // message.
        val isTeacher = arguments?.getBoolean("is_teacher") == true
        builder.setTitle(StringIds.subscription_expired_title)
            .setMessage(if (isTeacher) StringIds.subscription_expired_message_teacher else StringIds.subscription_expired_message)
            .setPositiveButton(android.R.string.ok, null)
    }
}
