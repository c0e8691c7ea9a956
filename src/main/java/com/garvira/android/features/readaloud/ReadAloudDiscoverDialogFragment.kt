package com.garvira.android.features.readaloud

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.resources.StringIds

/** Tells what read-alouds are: record yourself reading a passage of a book for others to hear. */
class ReadAloudDiscoverDialogFragment : DialogFragment() {

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
    AlertDialog.Builder(requireContext())
      .setTitle(StringIds.readAloudDiscoverTitle)
      .setMessage(StringIds.readAloudDiscoverMessage)
      .setPositiveButton(StringIds.readAloudDiscoverOk, null)
      .create()
}
