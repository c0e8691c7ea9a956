/*
 * Supplies a factory that builds a fresh dialog fragment each time, showing the course-sync-failed
 * message with an OK button.
 */
package app.middleware

import androidx.appcompat.app.AlertDialog
import com.garvira.android.flux.actions.FeedbackAction
import app.resources.StringIds

internal val MessageDialogFactory: () -> FeedbackAction.ShowDialog.DialogFragment = {
    object : FeedbackAction.ShowDialog.DialogFragment() {
        override fun setupAlertDialog(builder: AlertDialog.Builder) {
            // A null listener just dismisses the dialog.
            builder.setMessage(StringIds.courseSyncFailed)
                .setPositiveButton(StringIds.ok, null)
        }
    }
}
