/*
 * Asks the user to confirm deleting a review. On confirm it dispatches a delete request built from
 * the fragment arguments and, when "finish_on_confirm" is set, leaves the current screen. Cancel
 * only closes the dialog.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.R
import com.garvira.android.extensions.findNavControllerOrNull
import com.garvira.android.flux.requests.BooksRequests

class ShowDeleteReviewConfirmationDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder
            .setMessage(R.string.delete_review_confirmation)
            .setPositiveButton(R.string.delete) { _, _ ->
                val bookId = arguments?.getString("book_id").orEmpty()
                // Missing ids fall back to empty strings, so the request is dispatched even when
                // arguments are absent.
                val reviewId = arguments?.getString("review_id").orEmpty()
                val userId = arguments?.getString("user_id").orEmpty()
                val showToast = arguments?.getBoolean("show_toast") ?: false
                store.dispatch(BooksRequests.DeleteReview(bookId, reviewId, userId, showToast))

                val finishOnConfirm = arguments?.getBoolean("finish_on_confirm") ?: false
                if (finishOnConfirm) {
                    // Leaving prefers popping the navigation back stack and finishes the activity
                    // only when no nav controller is found.
                    val navController = activity?.findNavControllerOrNull()
                    if (navController != null) {
                        navController.popBackStack()
                    } else {
                        activity?.finish()
                    }
                }
            }
            .setNeutralButton(R.string.cancel, null)
    }
}
