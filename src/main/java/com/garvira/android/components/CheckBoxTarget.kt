package com.garvira.android.components

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.CheckBox
import com.garvira.android.extensions.setStartDrawable
import y9.e0_2
import y9.v_2

/**
 * Puts the loaded bitmap, or the placeholder, at the start of the check box.
 */
internal class CheckBoxTarget(private val checkBox: CheckBox) : e0_2 {
  override fun a(bitmap: Bitmap, from: v_2.e) {
    checkBox.setStartDrawable(BitmapDrawable(checkBox.resources, bitmap))
  }

  /**
   * Leaves the current drawable unchanged.
   */
  override fun b(drawable: Drawable?) {}

  override fun c(placeHolderDrawable: Drawable) {
    checkBox.setStartDrawable(placeHolderDrawable)
  }
}
