package com.garvira.android.extensions

import com.facebook.shimmer.ShimmerFrameLayout
import com.squareup.picasso.Callback

/** A Picasso callback that stops and hides this shimmer once the image has loaded or failed. */
fun ShimmerFrameLayout.createHideCallback(): Callback = object : Callback {
    override fun onSuccess() = hideShimmer()

    override fun onError() = hideShimmer()
}
