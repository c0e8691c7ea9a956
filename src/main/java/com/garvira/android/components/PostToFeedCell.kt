/*
 * Shows the current user's avatar as a row that opens posting to the given feed type. The cell
 * maps store state to the user's image URL. Each render clears the avatar, then loads the image
 * right away if the avatar view has a real size. If it does not, it waits for the next layout
 * pass, using a one-shot listener kept in the view's tag. clearAvatar removes that pending
 * listener and cancels any load, so a rebind or unbind never lets an old URL land on a recycled
 * view.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import com.garvira.android.extensions.openPostToFeed
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.FeedType
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.ViewIds

class PostToFeedCell(owner: LifecycleOwner, private val feedType: FeedType) : StoreEpoxyModel<String?>(owner, ResourceIds.postToFeedCell) {
    init {
        // One id per feed type, so the list can hold at most one such cell for each type.
        id("PostToFeedCell", feedType.toString())
    }

    override val tag: FeedType get() = feedType

    /**
     * With no current user or no image, the props are null and the avatar stays empty.
     */
    override fun mapStateToProps(state: AppState): String? = state.currentUser?.image

    override fun render(props: String?, prevProps: String?, view: View) {
        clearAvatar(view)
        props?.let { imageUrl ->
            val avatarView = view.findViewById<View>(ViewIds.userAvatar)
            // The load needs a width, because loadAvatar resizes the URL to the avatar's measured
            // width. A width of 0, or a pending layout, would request the wrong size.
            if (avatarView.width > 0 && avatarView.height > 0 && !avatarView.isLayoutRequested) {
                loadAvatar(view, imageUrl)
            } else {
                val layoutListener = AvatarLayoutListener(imageUrl, view)
                // The listener is kept in the tag so that clearAvatar can find it and remove it if
                // the cell is rebound before layout.
                avatarView.setTag(ViewIds.userAvatar, layoutListener)
                avatarView.addOnLayoutChangeListener(layoutListener)
            }
        }
        // clearAvatar also clears the click listener, so the listener must be set after it.
        view.setOnClickListener { clickedView ->
            openFeedType(view, this, clickedView)
        }
    }

    override fun unbind(view: View) {
        clearAvatar(view)
        super.unbind(view)
    }

    // Loads the avatar once the view has been laid out, so its width is known.
    inner class AvatarLayoutListener(private val avatarUrl: String, private val cellView: View) : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View,
            left: Int,
            top: Int,
            right: Int,
            bottom: Int,
            oldLeft: Int,
            oldTop: Int,
            oldRight: Int,
            oldBottom: Int,
        ) {
            // Removing the listener first makes it fire only once, even if the view is laid out
            // again.
            view.removeOnLayoutChangeListener(this)
            loadAvatar(cellView, avatarUrl)
        }
    }

    private fun openFeedType(view: View, cell: PostToFeedCell, clicked: View) {
        view.context.openPostToFeed(cell.feedType)
    }

    private fun clearAvatar(view: View) {
        AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(ViewIds.userAvatar))
        val avatarView = view.findViewById<CircleImageView>(ViewIds.userAvatar)
        (avatarView.getTag(ViewIds.userAvatar) as? View.OnLayoutChangeListener)?.let { avatarView.removeOnLayoutChangeListener(it) }
        avatarView.setTag(ViewIds.userAvatar, null)
        view.findViewById<CircleImageView>(ViewIds.userAvatar).setImageResource(0)
        view.setOnClickListener(null)
    }

    private fun loadAvatar(view: View, avatarUrl: String) {
        AppDependencies.requireUserSession().load(
            ImageUrls.resize(
                avatarUrl,
                view.findViewById<CircleImageView>(ViewIds.userAvatar).width,
            ),
        ).placeholder(DrawableIds.avatarPlaceholder).into(view.findViewById<CircleImageView>(ViewIds.userAvatar))
    }
}
