package com.garvira.android.features.book

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.resources.StringIds
import com.garvira.android.extensions.openBook

/**
 * Tells a teacher that the students of a class do not have a book yet, and offers its book page,
 * where it can be bought for them.
 */
class TeacherBuyBookCalloutDialogFragment : DialogFragment() {

    private val formId: String
        get() = checkNotNull(requireArguments().getString(FORM_ID))

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setTitle(StringIds.teacherBuyBookTitle)
            .setMessage(StringIds.teacherBuyBookMessage)
            .setNegativeButton(StringIds.close, null)
            .setPositiveButton(StringIds.teacherBuyBookOpen) { _, _ -> requireContext().openBook(formId) }
            .create()

    companion object {
        private const val FORM_ID = "formId"
        private const val COURSE_ID = "courseId"

        fun argsFor(formId: String, courseId: String) = bundleOf(FORM_ID to formId, COURSE_ID to courseId)
    }
}
