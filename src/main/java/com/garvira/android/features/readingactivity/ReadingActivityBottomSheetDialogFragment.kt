/*
 * Base bottom sheet for reading activity filters: it holds the ReadingActivityParams, sets the
 * sheet's peek height when the dialog is created and again on each orientation change, and passes
 * the current params to onDismissListener when the sheet is dismissed.
 */
package com.garvira.android.features.readingactivity

import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.widget.FrameLayout
import app.auth.AppComponent
import app.resources.DimenIds
import com.garvira.android.extensions.configurePeekHeight
import com.garvira.android.extensions.putReadingActivityParams
import com.garvira.android.extensions.readReadingActivityParams
import com.garvira.android.models.ReadingActivityParams
import com.google.android.material.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

open class ReadingActivityBottomSheetDialogFragment() :
  BottomSheetDialogFragment(),
  AppComponent {

  constructor(readingActivityParams: ReadingActivityParams) : this() {
    this.readingActivityParams = readingActivityParams
  }

  /**
   * Cache that stays null until the params are first read or written.
   */
  private var params: ReadingActivityParams? = null

  /**
   * Subclasses update this before dismissing so onDismiss reports the chosen params. Kept in the
   * arguments, so a sheet that the system re-creates has them too; they are parsed once, not on
   * every read of a model build.
   */
  var readingActivityParams: ReadingActivityParams
    get() = params ?: requireNotNull(arguments?.readReadingActivityParams()).also { params = it }
    set(value) {
      // The cache and the arguments are written together, and a Bundle is created if the fragment
      // has none yet.
      params = value
      (arguments ?: Bundle().also { arguments = it }).putReadingActivityParams(value)
    }

  /**
   * Not kept in the arguments, so a re-created sheet reports nothing on dismiss until the listener
   * is set again.
   */
  var onDismissListener: ((ReadingActivityParams) -> Unit)? = null

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)

    // design_bottom_sheet is the Material container that holds the sheet; when there is no dialog,
    // nothing is changed.
    dialog?.findViewById<FrameLayout?>(R.id.design_bottom_sheet)?.let {
      when (newConfig.orientation) {
        Configuration.ORIENTATION_LANDSCAPE -> {
          BottomSheetBehavior.from(it).peekHeight =
            it.resources.getDimensionPixelSize(DimenIds.bottom_sheet_landscape_peek_height)
        }
        else -> {
          // -1 is BottomSheetBehavior.PEEK_HEIGHT_AUTO, so outside landscape the peek height goes
          // back to automatic.
          BottomSheetBehavior.from(it).peekHeight = -1
        }
      }
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    return super.onCreateDialog(savedInstanceState).apply {
      configurePeekHeight()
    }
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)

    // The getter throws IllegalArgumentException if the params were never set and the arguments
    // lack them.
    onDismissListener?.let {
      it(this.readingActivityParams)
    }
  }
}
