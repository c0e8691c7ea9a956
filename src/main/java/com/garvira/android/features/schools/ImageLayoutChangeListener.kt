/*
 * Does the same one-shot, after-layout load as the cover listener, but for the school image. After
 * the first layout it detaches itself, resizes the image URL to the view's width, and loads the
 * result into the image view with a callback built from the image shimmer.
 */
package com.garvira.android.features.schools

import android.view.View
import android.widget.ImageView
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.extensions.createHideCallback
import app.auth.AppDependencies.imageLoader
import app.resources.ViewIds
import images.ImageUrls

internal class ImageLayoutChangeListener(
    private val props: SchoolFragment.Props,
    private val fragment: SchoolFragment,
    ) : View.OnLayoutChangeListener {

        override fun onLayoutChange(
            view: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            view.removeOnLayoutChangeListener(this)

            // props.school is non-null here because bindSchool creates this listener only after
            // its early return on a null school.
            imageLoader().load(ImageUrls.resize(props.school!!.imageUrlOrDefault, fragment.requireView().findViewById<ImageView>(ViewIds.schoolImage).width)
            ).into(
                    fragment.requireView().findViewById<ImageView>(ViewIds.schoolImage),
                    fragment.requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolImageShimmer).createHideCallback()
                )
        }
}
