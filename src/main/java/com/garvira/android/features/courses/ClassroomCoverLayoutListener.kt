/*
 * Loads the course cover image once its view has a real width. The listener removes itself on its
 * first layout callback, finds the fragment's classroomCover view, requests a URL resized to that
 * width and hands it to the shared image loader.
 */
package com.garvira.android.features.courses

import android.view.View
import android.widget.ImageView

import com.garvira.android.R

import app.auth.AppDependencies

import images.ImageUrls

class ClassroomCoverLayoutListener(
    val fragment: CreateClassroomFragment,
    val url: String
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
        // Detaching first makes this one-shot, so later layout passes do not reload the cover.
        view.removeOnLayoutChangeListener(this)
        val imageLoader = AppDependencies.requireImageLoader()
        val cover = fragment.requireView().findViewById<ImageView>(R.id.classroomCover)
        val actualUrl = ImageUrls.resize(
            this.url,
            cover.width
        )
        imageLoader.load(actualUrl).into(cover)
    }


}
