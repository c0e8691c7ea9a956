/*
 * Loads the course cover after layout, when render found the view unsized. On the first layout
 * change it unregisters itself and requests the cover resized to the new width, with the shimmer's
 * hide callback.
 */
package com.garvira.android.features.courses

import android.view.View
import com.garvira.android.extensions.createHideCallback
import app.auth.AppDependencies
import databinding.CourseBinding
import images.ImageUrls

class CoverLayoutListener(
    private val courseCoverUrl: String?,
    private val binding: CourseBinding
) :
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
        // Removed first so that later layout passes do not start another load.
        view.removeOnLayoutChangeListener(this)
        ImageUrls.resize(courseCoverUrl, binding.courseCover.width).let {
            AppDependencies.requireUserSession().load(it)
                .into(binding.courseCover, binding.courseCoverShimmer.createHideCallback())
        }
    }
}
