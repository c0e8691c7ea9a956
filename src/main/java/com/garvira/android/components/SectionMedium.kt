package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import app.auth.AppDependencies
import com.garvira.android.ui.base.ViewEpoxyModel
import com.google.android.material.button.MaterialButton
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import app.resources.ResourceIds
import app.resources.ViewIds

/**
 * Medium section header.
 *
 * [SectionMediumData] holds the data shown by the header.
 * [SectionMediumModel] wraps [SectionMediumData] in an Epoxy model.
 */
class SectionMedium(
    context: Context,
    attrs: AttributeSet?,
) : FrameLayout(context, attrs) {
    init {
        // Inflates the layout into this view, so the ViewIds lookups in the binder find their
        // children here.
        inflate(context, ResourceIds.sectionMedium, this)
    }

    /**
     * Binds [data] to the view.
     *
     * This is used for imperative rendering of the data.
     * To bind data in an Epoxy model see [SectionMediumModel].
     *
     * @param data   The [SectionMediumData] to show. This is nullable to reset data bound to the view.
     *
     * @see SectionMediumModel
     */
    fun bind(data: SectionMediumData?) {
        binder.bind(this, data)
    }

    /**
     * Class that holds data for [SectionMedium].
     *
     * @param title                The title of the section as a [CharSequence].
     * @param titleResId           The title of the section as a string resource.
     * @param avatarImageUrl       The URL associated to the avatar image.
     * @param moreButtonTitle      The title of the button as a [CharSequence].
     * @param moreButtonTitleResId The title of the button as a string resource.
     * @param backgroundResId      The background of the component
     */
    data class SectionMediumData(
        val title: CharSequence? = null,
        @StringRes val titleResId: Int = 0,
        val avatarImageUrl: String? = null,
        val moreButtonTitle: CharSequence? = null,
        @StringRes val moreButtonTitleResId: Int = 0,
        @DrawableRes val backgroundResId: Int = 0
    ) {
        /**
         * Function that is invoked when the button is clicked.
         */
        var onClick: (Context.() -> Unit)? = null
    }

    /**
     * Component binding logic.
     *
     * This class is responsible with binding actual data to the views.
     * Use the [bind method][bind] to bind data to the views.
     */
    private class Binder {
        fun bind(view: View, data: SectionMediumData?) {
            val avatarView = view.findViewById<CircleImageView>(ViewIds.avatarView)
            val moreButton = view.findViewById<MaterialButton>(ViewIds.sectionMoreButton)
            val repos = AppDependencies.requireUserSession()
            // Runs before the null check, so both a reset and a rebind clear the avatar view
            // first.
            repos.cancelRequest(avatarView)
            (avatarView.getTag(ViewIds.avatarView) as? View.OnLayoutChangeListener)?.let {
                avatarView.removeOnLayoutChangeListener(it)
            }
            avatarView.setTag(ViewIds.avatarView, null)

            if (data == null) {
                moreButton.apply {
                    setOnClickListener(null)
                }

                view.setBackgroundResource(0)
                return
            }

            // Precedence is title, then titleResId, then empty text; 0 means no resource.
            view.findViewById<TextView>(ViewIds.sectionTitle).text = when {
                data.title != null -> {
                    data.title
                }
                data.titleResId != 0 -> {
                    view.resources.getString(data.titleResId)
                }
                else -> ""
            }

            val avatarUrl = data.avatarImageUrl
            if (avatarUrl != null) {
                // Drops the previous image while the new one is requested.
                avatarView.setImageResource(0)
                // True only when the avatar has a non-zero size and no pending layout. Otherwise
                // its width is 0 or out of date, so the load waits for the next layout pass.
                val added = avatarView.width > 0 &&
                        avatarView.height > 0 &&
                        !avatarView.isLayoutRequested
                if (!added) {
                    val listener = AvatarLayoutListener(data, view)
                    avatarView.setTag(ViewIds.avatarView, listener)
                    avatarView.addOnLayoutChangeListener(listener)
                } else {
                    repos.load(
                        ImageUrls.resize(data.avatarImageUrl, avatarView.width)
                    ).into(avatarView)
                }
                avatarView.visibility = View.VISIBLE
            } else {
                avatarView.visibility = View.GONE
            }

            moreButton.apply {
                text = if (data.moreButtonTitle != null) {
                    data.moreButtonTitle
                } else if (data.moreButtonTitleResId != 0) {
                    view.context.getString(data.moreButtonTitleResId)
                } else ""

                // The button is hidden when it has no text, e.g. when both title fields are unset.
                visibility = if (text.isNotBlank()) View.VISIBLE else View.GONE
            }

            if (data.onClick != null) {
                moreButton.setOnClickListener {
                    // onClick is read at click time, so reassigning it after binding still takes
                    // effect while the listener is set.
                    with(data) {
                        onClick?.invoke(view.context)
                    }
                }
            } else {
                moreButton.setOnClickListener(null)
            }

            // A backgroundResId of 0 clears the background.
            view.setBackgroundResource(data.backgroundResId)
        }

        /**
         * Helper listener that loads the avatar once it has been laid out, so the image is
         * requested for its final width.
         */
        private class AvatarLayoutListener(
            private val data: SectionMediumData,
            private val container: View
        ) : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                view: View,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                old_left: Int,
                old_top: Int,
                old_right: Int,
                old_bottom: Int
            ) {
                // Removed first so the listener fires once; later layout changes do not reload the
                // avatar.
                view.removeOnLayoutChangeListener(this)
                val repos = AppDependencies.requireUserSession()
                // Reads the width after layout, so the requested image matches the final size.
                val uri = ImageUrls.resize(
                    data.avatarImageUrl,
                    container.findViewById<CircleImageView>(ViewIds.avatarView).width
                )
                repos.load(uri).into(container.findViewById<CircleImageView>(ViewIds.avatarView))
            }
        }
    }

    /**
     * Epoxy model wrapper for [SectionMediumData].
     *
     * @see SectionMediumData
     */
    class SectionMediumModel(
        private val data: SectionMediumData
    ) : ViewEpoxyModel(ResourceIds.sectionMedium) {
        init {
            // SectionMediumData's toString covers only its constructor fields, so onClick is not part of
            // this id.
            id("SectionMedium", tag.toString())
        }

        override fun bind(view: View) {
            super.bind(view)
            binder.bind(view, tag)
        }

        override fun unbind(view: View) {
            // Resetting before super.unbind keeps a recycled view from holding this model's click
            // listener and background.
            binder.bind(view, null)
            super.unbind(view)
        }

        override val tag: SectionMediumData get() = data
    }

    /**
     * Binder keeps no state, so one instance serves every view and model.
     */
    companion object {
        /**
         * Binder instance shared by all views and models.
         */
        private val binder = Binder()
    }
}
