/*
 * Base bottom sheet that can inflate a fixed content layout, paint its root view with a background
 * color and set the sheet's peek height. Peek height is set in two places: when the dialog is
 * shown, through the configurePeekHeight extension, and again on each configuration change. On a
 * configuration change, landscape gets a fixed dimension and other orientations get the automatic
 * peek height. Subclasses choose the layout through the constructor and may override the
 * background color or set it to null.
 */
package com.garvira.android.ui

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.core.content.res.ResourcesCompat
import app.resources.ColorIds
import app.resources.DimenIds
import com.garvira.android.extensions.configurePeekHeight
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A layout id of 0 means no layout, and onCreateView then falls back to the superclass.
 */
abstract class BaseBottomSheetFragment(
  @LayoutRes private val contentLayoutId: Int = 0,
) :
  BottomSheetDialogFragment() {

  /**
   * Null skips the background step in onViewCreated, so subclasses can override it to change or
   * drop the color.
   */
  @ColorRes
  protected open val backgroundColorRes: Int? = ColorIds.bottom_sheet_background

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // The sheet container is found by the Material design_bottom_sheet id; if the dialog or that
    // view is missing, the update is skipped.
    dialog?.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)?.apply {
      with(BottomSheetBehavior.from(this)) {
        // Landscape uses the fixed peek dimension; any other orientation lets the behavior compute
        // the peek height itself.
        peekHeight =
          if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) resources.getDimensionPixelSize(
            DimenIds.bottom_sheet_peek_height
          ) else BottomSheetBehavior.PEEK_HEIGHT_AUTO
      }
    }
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    // Deferred until the dialog is shown, when its views exist.
    dialog.setOnShowListener {
      dialog.configurePeekHeight()
    }
    return dialog
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflates with attachToRoot false so the dialog attaches the view itself.
    return contentLayoutId.takeIf { it != 0 }?.let { inflater.inflate(it, container, false) }
      ?: super.onCreateView(inflater, container, savedInstanceState)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The color is resolved with a null theme.
    backgroundColorRes?.let {
      view.setBackgroundColor(
        ResourcesCompat.getColor(
          view.resources,
          it,
          null
        )
      )
    }
  }
}
