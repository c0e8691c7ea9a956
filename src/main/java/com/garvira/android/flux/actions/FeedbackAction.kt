package com.garvira.android.flux.actions

import android.app.Dialog
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import app.auth.AppComponent
import app.auth.FeedbackController
import com.garvira.android.models.AccountType
import com.google.android.material.snackbar.Snackbar
import tw.geothings.rekotlin.Action
import java.io.Serializable

/** What the user is told: dialogs, toasts and snackbars, which app.auth.FeedbackController shows. */
sealed class FeedbackAction : Action {

    /** Shows the dialog [factory] builds, after the dialogs queued before it. */
    open class ShowDialog(private val factory: () -> DialogFragment?) : FeedbackAction() {
        fun buildDialogFragment(): DialogFragment? = factory()

        /** An alert dialog that [setupAlertDialog] fills in. */
        abstract class DialogFragment : FeedbackController.BaseDialogFragment(), AppComponent {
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

    /** A sign-in failed with [error]. */
    class ShowAuthFailureDialog(error: Throwable) : ShowDialog({
        AuthFailureDialogFragment().apply { arguments = bundleOf("message" to error.localizedMessage) }
    })

    /** The server no longer serves this version (HTTP 412 missing-features): the user is sent to the store listing. */
    object ShowForcedUpdateDialog : ShowDialog({ UpdateDialogFragment().apply { arguments = bundleOf("forced" to true) } })

    /** The server marks this version deprecated: updating is offered. */
    object ShowRecommendedUpdateDialog : ShowDialog({ UpdateDialogFragment().apply { arguments = bundleOf("forced" to false) } })

    /** The subscription of the user ([accountType], when the server names it) has expired. */
    class ShowSubscriptionExpiredDialog(accountType: AccountType?) : ShowDialog({
        SubscriptionExpiredDialogFragment().apply { arguments = bundleOf("is_teacher" to (accountType == AccountType.TEACHER)) }
    })

    /** Asks before deleting review [reviewId]; the user's own review ([isMine]) is confirmed by a toast, [goBack] leaves the screen. */
    class ShowDeleteReviewConfirmationDialog(
        bookId: String,
        reviewId: String,
        userId: String,
        isMine: Boolean = false,
        goBack: Boolean = false
    ) : ShowDialog({
        ShowDeleteReviewConfirmationDialogFragment().apply {
            arguments = bundleOf(
                "book_id" to bookId,
                "review_id" to reviewId,
                "user_id" to userId,
                "show_toast" to isMine,
                "finish_on_confirm" to goBack
            )
        }
    })

    /** Asks why [target] is reported, then reports it. */
    class ShowReportContentDialog(target: Target) : ShowDialog({
        ReportContentDialogFragment().apply { arguments = bundleOf("target" to target) }
    }) {
        sealed class Target : Serializable {
            data class FeedItem(val feedItemId: String) : Target()
            data class Comment(val feedItemId: String, val commentId: String) : Target()
            data class Annotation(val annotationId: String) : Target()
            data class Review(val reviewId: String) : Target()
        }
    }

    /** An audio recording is still being uploaded. */
    class ShowUploadingDialog : ShowDialog({ UploadingDialogFragment() })

    /** Asks before removing form [formId] from group [groupId] or course [courseId]. */
    class ShowRemoveBookConfirmationDialog(formId: String, groupId: String?, courseId: String?) : ShowDialog({
        RemoveBookConfirmationDialogFragment().apply {
            arguments = bundleOf("form_id" to formId, "group_id" to groupId, "course_id" to courseId)
        }
    })

    /** Classes can't be read from Google Classroom: the sign-in lacks its permissions. */
    class ShowMissingGoogleClassroomScopesDialog : ShowDialog({
        MissingClassroomScopesDialogFragment().apply { arguments = bundleOf("provider" to "google") }
    })

    /** Classes can't be read from Microsoft Teams: the sign-in lacks its permissions. */
    class ShowMissingMicrosoftClassroomScopesDialog : ShowDialog({
        MissingClassroomScopesDialogFragment().apply { arguments = bundleOf("provider" to "microsoft") }
    })

    data class ShowToast(val text: String? = null, @StringRes val textResId: Int = 0, val duration: Int = Toast.LENGTH_SHORT) : FeedbackAction()

    /** A snackbar, with a button ([actionResId]) running [action] when both are given. */
    data class ShowSnackbar(
        @StringRes val message: Int,
        val duration: Duration = Duration.Long,
        @StringRes val actionResId: Int? = null,
        val action: (() -> Unit)? = null,
        val callback: Snackbar.Callback? = null,
    ) : FeedbackAction() {
        enum class Duration(val length: Int) {
            Short(Snackbar.LENGTH_SHORT),
            Long(Snackbar.LENGTH_LONG),
            Indefinite(Snackbar.LENGTH_INDEFINITE),
        }
    }

    object ShowTokenRevokedToast : FeedbackAction()

    object ShowRateUsDialog : FeedbackAction()
}
