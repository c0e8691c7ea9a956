/*
 * Avatar list item that follows one user in the app store, picking the user by userId from
 * AppState. It renders the avatar image and a name tooltip from the current and previous props.
 * The image is reloaded only when its URL changes, and the shimmer on the root layout runs until
 * the load's hide callback stops it. bind attaches a click that opens the author screen for
 * userId, and unbind cancels any pending image load, stops the shimmer and drops that listener.
 */
package com.garvira.android.components

import android.view.View
import androidx.appcompat.widget.TooltipCompat
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.extensions.createHideCallback
import com.garvira.android.extensions.openAuthor
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import app.resources.ColorIds
import app.resources.ResourceIds
import app.resources.ViewIds

class UserAvatarItem(
    owner: LifecycleOwner,
    private val userId: String,
) : StoreEpoxyModel<User?>(owner, ResourceIds.itemUserAvatar) {
    init {
        // The model id is made from the fixed tag plus userId, so each user gets a distinct id.
        id("UserAvatarItem", userId)
    }

    /**
     * Gives null when the user is not in the store yet. render then shows the placeholder with no
     * tooltip text.
     */
    override fun mapStateToProps(it: AppState): User? = it.users.objects[userId]

    override fun render(
        user: User?,
        previousUser: User?,
        view: View,
    ) {
        val image = user?.image
        // Leaves the image alone when the URL is unchanged, so other user updates don't restart
        // the load or the shimmer. Null versus null counts as unchanged.
        if (image != previousUser?.image) {
            // The old request is cancelled before the placeholder is set, so an earlier load
            // cannot overwrite the new state.
            AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(ViewIds.avatarView))
            view.findViewById<CircleImageView>(ViewIds.avatarView).setImageResource(ColorIds.avatarPlaceholder)
            image?.let {
                view.findViewById<ShimmerFrameLayout>(ViewIds.rootLayout).startShimmer()

                val glideView: View = view.findViewById<CircleImageView>(ViewIds.avatarView)
                // The request needs a real measured width, because the URL is sized to it: a
                // 96-pixel-wide avatar requests ImageUrls.resize(image, 96).
                if (glideView.width > 0 && glideView.height > 0 && !glideView.isLayoutRequested) {
                    AppDependencies.requireUserSession().load(ImageUrls.resize(image, view.findViewById<CircleImageView>(ViewIds.avatarView).width))
                        .into(
                            view.findViewById<CircleImageView>(ViewIds.avatarView),
                            view.findViewById<ShimmerFrameLayout>(ViewIds.rootLayout).createHideCallback(),
                        )
                } else {
                    // The image URL depends on the avatar width, so wait until it has been laid out.
                    glideView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int,
                        ) {
                            // The listener removes itself first, so the load starts on the first
                            // layout pass only.
                            v.removeOnLayoutChangeListener(this)
                            // Width is read again here, after layout has assigned the final size.
                            AppDependencies.requireUserSession().load(ImageUrls.resize(image, view.findViewById<CircleImageView>(ViewIds.avatarView).width))
                                .into(
                                    view.findViewById<CircleImageView>(ViewIds.avatarView),
                                    view.findViewById<ShimmerFrameLayout>(ViewIds.rootLayout).createHideCallback(),
                                )
                        }
                    })
                }
            }
        }
        // Runs on every render, even when the image is unchanged, so the tooltip follows name
        // changes. A missing user or name passes null.
        TooltipCompat.setTooltipText(view.findViewById<ShimmerFrameLayout>(ViewIds.rootLayout), user?.name?.toString())
    }

    override fun bind(view: View) {
        super.bind(view)

        view.findViewById<ShimmerFrameLayout>(ViewIds.rootLayout).setOnClickListener {
            openUserProfile(it)
        }
    }

    private fun openUserProfile(view: View) {
        view.context.openAuthor(userId)
    }

    override fun unbind(view: View) {
        // Cancels before super.unbind so a load still in flight does not fill a view that is being
        // released.
        AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(ViewIds.avatarView))
        view.findViewById<ShimmerFrameLayout>(ViewIds.rootLayout).stopShimmer()
        view.findViewById<ShimmerFrameLayout>(ViewIds.rootLayout).setOnClickListener(null)

        super.unbind(view)
    }
}
