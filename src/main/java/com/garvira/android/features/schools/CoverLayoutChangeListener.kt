/*
 * Loads the school cover into the fragment's cover view after that view's first layout, so the
 * resize request uses a measured width.
 */
package com.garvira.android.features.schools

import android.view.View
import android.widget.ImageView
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.extensions.createHideCallback
import app.auth.AppDependencies.imageLoader
import app.resources.ViewIds
import images.ImageUrls

internal class CoverLayoutChangeListener(
    private val props: SchoolFragment.Props,
    private val fragment: SchoolFragment,
) : View.OnLayoutChangeListener {

        override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Removing itself first makes this a one-shot load. Otherwise every later layout pass
            // would start another request.
            view.removeOnLayoutChangeListener(this)

            imageLoader().load(ImageUrls.resize(props.school!!.coverUrlOrDefault, fragment.requireView().findViewById<ImageView>(ViewIds.schoolCover).width)
            ).into(fragment.requireView().findViewById<ImageView>(ViewIds.schoolCover), fragment.requireView().findViewById<ShimmerFrameLayout>(ViewIds.schoolCoverShimmer).createHideCallback())
        }

}
