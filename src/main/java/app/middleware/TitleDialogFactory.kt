/*
 * Supplies a factory that builds a fresh dialog fragment each time, titled with the privacy-update
 * failure and offering an OK button.
 */
package app.middleware

import androidx.appcompat.app.AlertDialog
import com.garvira.android.flux.actions.FeedbackAction
import app.resources.StringIds

internal val TitleDialogFactory: () -> FeedbackAction.ShowDialog.DialogFragment = {
    object : FeedbackAction.ShowDialog.DialogFragment() {
        override fun setupAlertDialog(builder: AlertDialog.Builder) {
            // This dialog sets only a title, with no message body.
            builder.setTitle(StringIds.privacyUpdateFailed)
                .setPositiveButton(StringIds.ok, null)
        }
    }
}
