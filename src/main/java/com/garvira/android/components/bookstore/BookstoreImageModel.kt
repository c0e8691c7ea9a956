/*
 * Shows one bookstore image at full row width, with the URL resized to the ImageView's width. If
 * the view is not laid out yet, the load waits for a one-shot layout listener, which is stored as
 * a tag keyed by the ImageView's id. Before setting a new listener, bind removes any earlier one.
 * unbind cancels the pending load and removes and clears the stored listener.
 */
package com.garvira.android.components.bookstore

import android.view.View
import android.widget.ImageView
import app.auth.AppDependencies
import app.resources.ResourceIds
import app.resources.ViewIds
import images.ImageUrls
import com.garvira.android.models.BookstoreContent
import com.garvira.android.ui.base.ViewEpoxyModel

data class BookstoreImageModel(val image: BookstoreContent.Image) :
    ViewEpoxyModel(ResourceIds.bookstoreImageItem) {

    init {
        // The id comes from the image's string form, so equal images get equal ids.
        id(
            "BookstoreImageItem",
            image.toString()
        )
        // Always span the full row
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override fun bind(view: View) {
        super.bind(view)
        // Removes a listener from an earlier bind of this reused view, so it cannot load an old
        // URL.
        view.findViewById<ImageView>(ViewIds.imageView).also { imageView -> (imageView.getTag(ViewIds.imageView) as? View.OnLayoutChangeListener)?.let { imageView.removeOnLayoutChangeListener(it) } }
        // The image loads immediately only when the view has a non-zero size and no pending
        // layout.
        if ((view.findViewById<ImageView>(ViewIds.imageView).width > 0) &&
            (view.findViewById<ImageView>(ViewIds.imageView).height > 0) &&
            !view.findViewById<ImageView>(ViewIds.imageView).isLayoutRequested
        ) {
            AppDependencies.requireUserSession().load(
                ImageUrls.resize(image.imageUrl, view.findViewById<ImageView>(ViewIds.imageView).width)
            ).into(view.findViewById<ImageView>(ViewIds.imageView))
        } else {
            // Otherwise the load waits for layout, when the width is usable for resizing.
            view.findViewById<ImageView>(ViewIds.imageView)
                .addOnLayoutChangeListener(
                    object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            changedView: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // The listener removes itself so the image loads once per bind.
                            changedView.removeOnLayoutChangeListener(this)
                            AppDependencies.requireUserSession().load(
                                ImageUrls.resize(
                                    image.imageUrl, view.findViewById<ImageView>(
                                        ViewIds.imageView
                                    ).width
                                )
                            ).into(view.findViewById<ImageView>(ViewIds.imageView))
                        }
                    }.also { view.findViewById<ImageView>(ViewIds.imageView).setTag(ViewIds.imageView, it) }
                )
        }
    }

    override fun unbind(view: View) {
        // Cancels a load still in flight before the view is reused.
        AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(ViewIds.imageView))
        view.findViewById<ImageView>(ViewIds.imageView).also { imageView -> (imageView.getTag(ViewIds.imageView) as? View.OnLayoutChangeListener)?.let { imageView.removeOnLayoutChangeListener(it) } }
        // Clearing the tag stops a later bind from finding a listener that was already removed.
        view.findViewById<ImageView>(ViewIds.imageView).setTag(ViewIds.imageView, null)
        super.unbind(view)
    }

    override val tag get() = image

    override fun toString() = "EpoxyModel(image=$image)"
}
