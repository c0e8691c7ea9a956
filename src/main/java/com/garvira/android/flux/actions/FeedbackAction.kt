package com.garvira.android.flux.actions

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import app.auth.FeedbackController
import com.google.android.material.snackbar.Snackbar
import tw.geothings.rekotlin.Action

/** What the user is told: dialogs, toasts and snackbars, which app.auth.FeedbackController shows. */
sealed class FeedbackAction : Action {

    /** Shows the dialog [factory] builds, after the dialogs queued before it. */
    open class ShowDialog(private val factory: () -> DialogFragment?) : FeedbackAction() {
        fun buildDialogFragment(): DialogFragment? = factory()

        /** An alert dialog that [setupAlertDialog] fills in. */
        abstract class DialogFragment : FeedbackController.BaseDialogFragment() {
            open val cancelable: Boolean = true

            abstract fun setupAlertDialog(builder: AlertDialog.Builder)

            override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
                isCancelable = cancelable
                return AlertDialog.Builder(requireContext()).also { setupAlertDialog(it) }.create()
            }
        }
    }

    /** The daily reading goal is reached: today's, or yesterday's when [isReachedYesterday]. */
    class ShowDailyReadingProgramSuccessDialog(isReachedYesterday: Boolean = false) : ShowDialog({
        ShowDailyReadingProgramSuccessDialogFragment().apply { arguments = bundleOf("is_from_yesterday" to isReachedYesterday) }
    })

    data class ShowToast(val text: String? = null, @StringRes val textResId: Int = 0, val duration: Int = Toast.LENGTH_SHORT) : FeedbackAction()

    data class ShowSnackbar(@StringRes val message: Int, val duration: Duration = Duration.Long) : FeedbackAction() {
        enum class Duration(val length: Int) {
            Short(Snackbar.LENGTH_SHORT),
            Long(Snackbar.LENGTH_LONG),
            Indefinite(Snackbar.LENGTH_INDEFINITE),
        }
    }

    object ShowTokenRevokedToast : FeedbackAction()

    object ShowRateUsDialog : FeedbackAction()
}
