/*
 * A dialog that asks the user why some content is reported and then posts the report. The target
 * comes from the fragment arguments and the reason from an EditText. On Send, a ReportContent
 * request is dispatched, which calls the endpoint matching the target's kind and shows a toast
 * once the server has accepted it.
 */
package com.garvira.android.flux.actions

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.api.GarviraApiService
import app.resources.StringIds
import com.garvira.android.flux.actions.FeedbackAction.ShowReportContentDialog.Target
import com.garvira.android.flux.requests.DragonstoneRequest
import com.garvira.android.models.Report
import okhttp3.Headers
import retrofit2.Call

/** Shown by FeedbackAction.ShowReportContentDialog: asks why "target" is reported, then reports it. */
class ReportContentDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        // A missing argument, or one that is not a Target, leaves target null; the dialog still
        // shows, but Send then dispatches nothing.
        val target = arguments?.getSerializable("target") as? Target
        // The field is read only when Send is pressed, so the reason is whatever was typed by
        // then, and an empty field sends an empty reason.
        val reason = EditText(requireContext()).apply { setHint(StringIds.report_content_hint) }
        builder.setTitle(StringIds.report_content_title)
            .setView(reason)
            .setPositiveButton(StringIds.report_content_send) { _, _ ->
                target?.let { store.dispatch(ReportContent(it, Report(reason.text.toString()))) }
            }
            .setNegativeButton(android.R.string.cancel, null)
    }

    /** Posts [report] on [target]; the user is thanked once the server has it. */
    class ReportContent(private val target: Target, private val report: Report) : DragonstoneRequest<Void>() {
        /**
         * The when is exhaustive over the sealed Target, so a new Target kind needs its own branch
         * and endpoint here.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<Void> = when (target) {
            is Target.FeedItem -> client.reportActivity(target.feedItemId, report)
            is Target.Comment -> client.reportActivityComment(target.feedItemId, target.commentId, report)
            is Target.Annotation -> client.reportAnnotation(target.annotationId, report)
            is Target.Review -> client.reportReview(target.reviewId, report)
        }

        // The reply has no body.
        override fun onSuccess(headers: Headers) {
            // Only a successful reply thanks the user; this class defines no failure handling of
            // its own.
            dispatch(FeedbackAction.ShowToast(textResId = StringIds.report_content_sent))
        }
    }
}
