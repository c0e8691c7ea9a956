/*
 * Registered by ReadAloudCell.bind when the author button has no usable size yet. It fires once
 * and then loads a circle-cropped image resized to the button.
 */
package com.garvira.android.features.readaloud

import android.view.View
import android.widget.ImageButton
import app.auth.AppDependencies
import com.garvira.android.extensions.CircleCropTransformation
import images.ImageUrls

// Loads the author image once the button has been laid out and has a size.
class ReadAloudCellLayoutListener(private val props: ReadAloudCell.Props, private val button: ImageButton) :
  View.OnLayoutChangeListener {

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
    // Removed first so that later layout passes don't load the image again.
    view.removeOnLayoutChangeListener(this)
    AppDependencies.requireUserSession().run {
      load(ImageUrls.resize(props.readAloud!!.user.imageUrl, button.width, button.height))
        .transform(CircleCropTransformation())
        .into(button)
    }
  }
}
