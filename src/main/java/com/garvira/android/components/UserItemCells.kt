/*
 * Renders a user entry in an Epoxy list from store state: UserItemCell maps the state to props
 * holding the user for its userId, and the renderer fills in the avatar, cover, name and username.
 * Every render first clears the view, then loads images from a URL resized to the view's width.
 * When an image view has no laid-out size yet, loading waits for a one-shot layout listener, which
 * is stored in a view tag so the next clear can detach it before it fires. Tapping the item opens
 * that user's profile.
 */
package com.garvira.android.components

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import images.ImageUrls
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.garvira.android.extensions.openUser
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.User
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView

class UserItemCells {
  class UserItemCell(owner: LifecycleOwner, private val userId: String) : StoreEpoxyModel<UserItemProps>(owner, ResourceIds.feedUserItemCell) {
    init {
      id("FeedUserItemCell", userId)
    }

    override fun mapStateToProps(state: AppState) =
      UserItemProps.create(state, userId)

    override fun render(props: UserItemProps, previousProps: UserItemProps?, view: View) {
      renderUser(view, props)
    }
  }

  private companion object UserItemRenderer {
    private fun renderUser(view: View, props: UserItemProps) {
      // Clearing first means a recycled view never keeps the previous user's images, text, pending
      // listeners or click handler; a missing user leaves the cell blank.
      clearViews(view)

      val user = props.user
      if (user == null) {
        return
      }

      if (user.image != null) {
        val userImage = view.findViewById<CircleImageView>(ViewIds.userItemAvatar)
        // Loading now needs a real width for the resize; a zero width or a pending layout could
        // give the wrong size, so in those cases the load waits for layout.
        if (userImage.width > 0 && userImage.height > 0 && !userImage.isLayoutRequested) {
          AppDependencies.imageLoader()
            .load(ImageUrls.resize(user.image, view.findViewById<CircleImageView>(ViewIds.userItemAvatar).width))
            .into(view.findViewById<CircleImageView>(ViewIds.userItemAvatar))
        } else {
          // Wait for the first layout so the avatar width is known before loading
          val listener = object : View.OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
              // The listener removes itself and its tag so it fires only once and clearViews has
              // nothing left to detach.
              v.removeOnLayoutChangeListener(this)
              v.setTag(ViewIds.userItemAvatar, null)
              AppDependencies.imageLoader()
                .load(ImageUrls.resize(user.image, view.findViewById<CircleImageView>(ViewIds.userItemAvatar).width))
                .into(view.findViewById<CircleImageView>(ViewIds.userItemAvatar))
            }
          }
          // Keyed by the view's own id, the tag lets clearViews find and remove this listener if
          // the cell is rendered again before layout.
          userImage.setTag(ViewIds.userItemAvatar, listener)
          userImage.addOnLayoutChangeListener(listener)
        }
      }

      val userCover = view.findViewById<ImageView>(ViewIds.userItemCover)
      if (userCover.width > 0 && userCover.height > 0 && !userCover.isLayoutRequested) {
        AppDependencies.imageLoader()
          .load(ImageUrls.resize(user.coverUrlOrDefault, view.findViewById<ImageView>(ViewIds.userItemCover).width))
          .into(view.findViewById<ImageView>(ViewIds.userItemCover))
      } else {
        // Wait for the first layout so the cover width is known before loading
        userCover.addOnLayoutChangeListener ( object : View.OnLayoutChangeListener {
          override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            // Like the avatar listener, this one fires once; its tag entry stays until the next
            // clearViews.
            v.removeOnLayoutChangeListener(this)
            AppDependencies.imageLoader()
              .load(ImageUrls.resize(user.coverUrlOrDefault, view.findViewById<ImageView>(ViewIds.userItemCover).width))
              .into(view.findViewById<ImageView>(ViewIds.userItemCover))
          }
        }.also { userCover.setTag(ViewIds.userItemCover, it) })
      }

      view.findViewById<TextView>(ViewIds.userItemName).setText(user.name.toString())
      // The username is inserted into a format string resource rather than shown as is.
      view.findViewById<TextView>(ViewIds.userItemUsername).setText(view.resources.getString(StringIds.usernameFormat, user.username))

      view.setOnClickListener { clickedView ->
        openUserProfile(view, user, clickedView) }
    }

    private fun openUserProfile(feedItemView: View, user: User, clickedView: View) {
      val context = feedItemView.context
      context.openUser(user.id)
    }

    private fun clearViews(view: View) {
      val imageLoader = AppDependencies.imageLoader()
      view.findViewById<CircleImageView>(ViewIds.userItemAvatar).let {
        imageLoader.cancelRequest(it)
        (it.getTag(ViewIds.userItemAvatar) as? View.OnLayoutChangeListener)?.let { listener -> it.removeOnLayoutChangeListener(listener) }
        it.setTag(ViewIds.userItemAvatar, null)
        it.setImageResource(0)
      }
      view.findViewById<ImageView>(ViewIds.userItemCover).let {
        imageLoader.cancelRequest(it)
        (it.getTag(ViewIds.userItemCover) as? View.OnLayoutChangeListener)?.let { listener -> it.removeOnLayoutChangeListener(listener) }
        it.setTag(ViewIds.userItemCover, null)
        it.setImageResource(0)
      }
      view.findViewById<TextView>(ViewIds.userItemName).setText("")
      view.findViewById<TextView>(ViewIds.userItemUsername).setText("")
      view.setOnClickListener(null)
    }
  }

  class UserItemProps(val user: User?) {
    /**
     * Equality and hash depend only on the user, so two props for the same user compare equal; a
     * null user hashes to 0.
     */
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is UserItemProps) return false
      if (user != other.user) return false
      return true
    }

    override fun hashCode(): Int {
      return user?.hashCode() ?: 0
    }

    override fun toString(): String {
      return "Props(user=$user)"
    }

    companion object UserItemPropsFactory {
      /**
       * The user is null until the store holds an entry for userId.
       */
      fun create(state: AppState, userId: String) = UserItemProps(state.users.objects[userId])
    }
  }
}
