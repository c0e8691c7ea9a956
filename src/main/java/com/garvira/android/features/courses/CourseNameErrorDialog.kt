/*
 * Alert shown when a course name fails validation: it shows the name error message and an OK
 * button that only closes the dialog.
 */
package com.garvira.android.features.courses

import androidx.appcompat.app.AlertDialog

import com.garvira.android.R
import com.garvira.android.flux.actions.FeedbackAction

class CourseNameErrorDialog : FeedbackAction.ShowDialog.DialogFragment() {

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder
            .setMessage(R.string.courseNameErrorMessage)
            .setPositiveButton(R.string.ok, null)
    }
}
