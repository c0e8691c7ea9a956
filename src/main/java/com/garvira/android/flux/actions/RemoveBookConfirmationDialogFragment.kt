/*
 * A confirmation dialog for removing a book. On Remove, it reads the form, group and course ids
 * from its arguments and dispatches the request that takes the form out of the group or the
 * course. Cancel only closes the dialog.
 */
package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.R
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.GroupsRequests

/** Shown by FeedbackAction.ShowRemoveBookConfirmationDialog: removes "form_id" from its group or course. */
class RemoveBookConfirmationDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder.setTitle(R.string.remove_book)
            .setMessage(R.string.remove_book_confirmation)
            .setPositiveButton(R.string.remove) { _, _ ->
                val formId = arguments?.getString("form_id") ?: return@setPositiveButton
                val groupId = arguments?.getString("group_id")
                val courseId = arguments?.getString("course_id")
                // A group id wins when both ids are present; with neither, or with no form id,
                // pressing Remove does nothing.
                when {
                    groupId != null -> store.dispatch(GroupsRequests.RemoveBookFromReadingGroup(groupId, formId))
                    courseId != null -> store.dispatch(CoursesRequests.RemoveBookFromCourse(courseId, formId))
                }
            }
            .setNegativeButton(R.string.cancel, null)
    }
}
