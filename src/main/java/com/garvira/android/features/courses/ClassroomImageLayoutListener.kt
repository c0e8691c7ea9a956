/*
 * Loads the round course image once its view has a real width. The listener removes itself on its
 * first layout callback, finds the fragment's classroomImage view, requests a URL resized to that
 * width and hands it to the shared image loader.
 */
package com.garvira.android.features.courses

import android.view.View

import com.garvira.android.R

import app.auth.AppDependencies

import images.ImageUrls

import de.hdodenhof.circleimageview.CircleImageView

class ClassroomImageLayoutListener(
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
        // Detaching first makes this one-shot, so later layout passes do not reload the image.
        view.removeOnLayoutChangeListener(this)
        val imageLoader = AppDependencies.requireImageLoader()
        val image = fragment.requireView().findViewById<CircleImageView>(R.id.classroomImage)
        val actualUrl = ImageUrls.resize(
            this.url,
            image.width
        )
        imageLoader.load(actualUrl).into(image)

    }

}
