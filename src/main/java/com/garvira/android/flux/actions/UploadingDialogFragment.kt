package com.garvira.android.flux.actions

import androidx.appcompat.app.AlertDialog
import com.garvira.android.R

/** Shown by FeedbackAction.ShowUploadingDialog while an audio recording is still uploading. */
class UploadingDialogFragment : FeedbackAction.ShowDialog.DialogFragment() {
    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        builder.setMessage(R.string.your_audio_is_uploading)
            .setPositiveButton(android.R.string.ok, null)
    }
}
