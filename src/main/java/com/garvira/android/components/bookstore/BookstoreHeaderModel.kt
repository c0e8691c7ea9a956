/*
 * Renders a bookstore header with an optional image, title and HTML description. The image URL is
 * resized to the ImageView's width. If the view is not laid out yet, a one-shot layout listener
 * waits and loads the image after layout. That listener is stored as a tag on the ImageView, keyed
 * by its own view id, so a later bind or unbind can remove it. unbind cancels any pending load,
 * removes the listener and blanks the image.
 */
package com.garvira.android.components.bookstore

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.auth.AppDependencies
import app.resources.ResourceIds
import app.resources.ViewIds
import images.ImageUrls
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.models.BookstoreHeader
import com.garvira.android.ui.base.ViewEpoxyModel

data class BookstoreHeaderModel(val header: BookstoreHeader) : ViewEpoxyModel(ResourceIds.bookstoreHeaderItem) {

    init {
        // The id comes from the header's string form, so equal headers get equal ids.
        id(
            "BookstoreHeaderItem",
            header.toString()
        )
        // Always span the full row
        spanSizeOverride { totalSpanCount, _, _ -> totalSpanCount }
    }

    override fun bind(view: View) {
        super.bind(view)
        // Removes a listener left by an earlier bind of this reused view, so that it cannot load
        // the previous header's image.
        view.findViewById<ImageView>(ViewIds.imageView).also { imageView -> (imageView.getTag(ViewIds.imageView) as? View.OnLayoutChangeListener)?.let { imageView.removeOnLayoutChangeListener(it) } }
        // The image shows only when it is flagged on and its URL is not blank; a whitespace-only
        // URL also hides it.
        if (header.image.show && !header.image.value.isBlank()) {
            // The width is only reliable after layout. A zero size or a pending layout means it
            // cannot be used for resizing yet.
            if ((view.findViewById<ImageView>(ViewIds.imageView).width > 0) &&
                (view.findViewById<ImageView>(ViewIds.imageView).height > 0) &&
                !view.findViewById<ImageView>(ViewIds.imageView).isLayoutRequested
            ) {
                AppDependencies.requireUserSession().load(
                    ImageUrls.resize(header.image.value, view.findViewById<ImageView>(ViewIds.imageView).width)
                ).into(view.findViewById<ImageView>(ViewIds.imageView))
            } else {
                // The load is deferred until the next layout pass, when the width is known.
                view.findViewById<ImageView>(ViewIds.imageView).addOnLayoutChangeListener(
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
                            // The listener removes itself, so the load happens at most once per
                            // bind.
                            changedView.removeOnLayoutChangeListener(this)
                            AppDependencies.requireUserSession().load(
                                ImageUrls.resize(
                                    header.image.value, view.findViewById<ImageView>(
                                        ViewIds.imageView
                                    ).width
                                )
                            ).into(view.findViewById<ImageView>(ViewIds.imageView))
                        }
                    }.also { view.findViewById<ImageView>(ViewIds.imageView).setTag(ViewIds.imageView, it) }
                )
            }
            view.findViewById<ImageView>(ViewIds.imageView).visibility = View.VISIBLE
        } else {
            view.findViewById<ImageView>(ViewIds.imageView).visibility = View.GONE
        }
        if (header.title.show) {
            // When the title is flagged on, setTextOrHide handles it; when flagged off, it is
            // hidden whatever its value.
            view.findViewById<TextView>(ViewIds.titleTextView).setTextOrHide(header.title.value)
        } else {
            view.findViewById<TextView>(ViewIds.titleTextView).visibility = View.GONE
        }
        val description = header.description
        // The description is nullable, and both null and flagged off hide it.
        if (description != null && description.show) {
            view.findViewById<TextView>(ViewIds.descriptionTextView).setTextOrHide(
                HtmlCompat.fromHtml(description.value, 0)
            )
        } else {
            view.findViewById<TextView>(ViewIds.descriptionTextView).visibility = View.GONE
        }
    }

    override fun unbind(view: View) {
        // Cancels a load still in flight so it cannot finish into a view that is later bound to
        // another model.
        AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(ViewIds.imageView))
        view.findViewById<ImageView>(ViewIds.imageView).also { imageView -> (imageView.getTag(ViewIds.imageView) as? View.OnLayoutChangeListener)?.let { imageView.removeOnLayoutChangeListener(it) } }
        view.findViewById<ImageView>(ViewIds.imageView).setTag(ViewIds.imageView, null)
        // Blanks the old image so a reused view does not briefly show the previous header's
        // picture.
        view.findViewById<ImageView>(ViewIds.imageView).setImageResource(android.R.color.transparent)
        super.unbind(view)
    }

    override val tag get() = header

    override fun toString() = "EpoxyModel(header=$header)"
}
