/*
 * Loads a circle-cropped avatar into an image button after its next layout, once its width and
 * height are known. The listener removes itself on that first callback, so the image loads only
 * once.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageButton
import app.auth.AppDependencies
import com.garvira.android.extensions.CircleCropTransformation
import images.ImageUrls

class ButtonImageLayoutListener(
  private val url: String,
  private val button: ImageButton
) : View.OnLayoutChangeListener {
  override fun onLayoutChange(
    view: View,
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    oldLeft: Int,
    oldTop: Int,
    oldRight: Int,
    oldBottom: Int
  ) {
    view.removeOnLayoutChangeListener(this)

    AppDependencies.requireUserSession()
      .load(ImageUrls.resize(url, button.width, button.height))
      .transform(CircleCropTransformation())
      .into(button)
  }
}
