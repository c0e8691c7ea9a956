/*
 * A confirmation dialog that sends a request for the form named in its arguments and then shows a
 * snackbar. The title in the message is read from the store when the dialog is built, and it is
 * empty if the form is not loaded. Cancel only closes the dialog.
 */
package com.garvira.android.features.book

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import app.auth.AppComponent
import app.resources.StringIds
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.FormsRequests

/**
 * Asks a student to confirm asking their school for a book they have no access to, then sends the
 * request.
 */
class RequestFormDialogFragment : DialogFragment(), AppComponent {

    private val formId: String
        get() = checkNotNull(requireArguments().getString(FORM_ID))

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = store.state.forms.objects[formId]?.title.orEmpty()
        return AlertDialog.Builder(requireContext())
            .setTitle(StringIds.requestFormTitle)
            .setMessage(getString(StringIds.requestFormMessage, title))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(StringIds.requestFormConfirm) { _, _ ->
                store.dispatch(FormsRequests.Request(formId))
                // The snackbar is dispatched right after the request, without waiting for its
                // result.
                store.dispatch(FeedbackAction.ShowSnackbar(StringIds.requestFormSent))
            }
            .create()
    }

    companion object {
        private const val FORM_ID = "formId"

        fun argsFor(formId: String) = bundleOf(FORM_ID to formId)
    }
}
