/*
 * Stateless factory that builds a new CourseNameErrorDialog on each call, for use in a ShowDialog
 * action.
 */
package com.garvira.android.features.courses

import com.garvira.android.flux.actions.FeedbackAction

internal object CourseNameErrorDialogFactory : () -> FeedbackAction.ShowDialog.DialogFragment {

        override fun invoke(): FeedbackAction.ShowDialog.DialogFragment =
            CourseNameErrorDialog()

    }
