/*
 * Acts as a Picasso target that puts a checkbox's icon in its start drawable: the placeholder
 * while loading, then the loaded bitmap.
 */
package com.garvira.android.components

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.CheckBox
import com.garvira.android.extensions.setStartDrawable
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

internal class CheckBoxTarget(private val checkBox: CheckBox) : Target {
  override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom?) {
    checkBox.setStartDrawable(BitmapDrawable(checkBox.resources, bitmap))
  }

  /**
   * On failure the drawable is left as is, so the placeholder from onPrepareLoad stays visible.
   */
  override fun onBitmapFailed(errorDrawable: Drawable?) {}

  override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    checkBox.setStartDrawable(placeHolderDrawable)
  }
}
