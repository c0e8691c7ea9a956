/*
 * Shows one notification row: props come from the state and the notification, the background
 * reflects the unread flag, and an avatar is loaded at the image view's width. The row also shows
 * text and elapsed time, and a click opens the notification. The avatar loads at once when the
 * image view already has a laid-out size. Otherwise a one-shot layout listener loads it later and
 * is kept in _pendingListener so unbind can detach it, together with cancelling the request and
 * clearing the click listener.
 */
package com.garvira.android.components

import android.view.View
import android.view.View.OnLayoutChangeListener
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies.requireUserSession
import images.ImageUrls
import app.resources.ColorIds
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Notification
import com.garvira.android.ui.base.StoreEpoxyModel
import de.hdodenhof.circleimageview.CircleImageView

class NotificationCell(
  owner: LifecycleOwner,
  notification: Notification,
  isUnread: Boolean
) : StoreEpoxyModel<NotificationProps>(owner, ResourceIds.notificationCell) {
  private val _notification: Notification = notification
  private val _isUnread: Boolean = isUnread
  /**
   * The deferred layout listener, if one is waiting; unbind removes it and resets this to null.
   */
  private var _pendingListener: ImageLoadOnLayoutListener? = null
  private fun onRowClick(props: NotificationProps, view: View, v: View) {
    props.open(view.context)
  }

  override fun unbind(view: View) {
    requireUserSession().cancelRequest(view.findViewById<CircleImageView>(ViewIds.image))
    view.setOnClickListener(null)
    view.findViewById<View>(ViewIds.image).removeOnLayoutChangeListener(_pendingListener)
    _pendingListener = null
    super.unbind(view)
  }

  override fun mapStateToProps(state: AppState): NotificationProps {
    return NotificationPropsFactory.create(state, _notification)
  }

  override fun render(
    props: NotificationProps,
    oldProps: NotificationProps?,
    view: View
  ) {
    // Resource 0 clears the background for read notifications.
    view.setBackgroundResource(if (_isUnread) ColorIds.unreadBackground else 0)
    val imageUrl = props.imageUrl
    // Reloads when there was no previous URL or the URL changed: old null and new "x" loads, while
    // the same non-null URL twice skips the reload. A null URL cancels the request and clears the
    // image without loading.
    if (oldProps?.imageUrl == null || imageUrl != oldProps?.imageUrl) {
      val imageLoader = requireUserSession()
      imageLoader.cancelRequest(view.findViewById<CircleImageView>(ViewIds.image))
      // Clearing first keeps the previous row's avatar from showing while the new one loads or
      // when there is no URL.
      view.findViewById<CircleImageView>(ViewIds.image).setImageResource(0)
      if (imageUrl != null) {
        val imageView = view.findViewById<View>(ViewIds.image)
        // A request needs the real width for ImageUrls.resize, so loading happens now only when
        // the view is measured and no layout is pending.
        if (imageView.width > 0 && imageView.height > 0 && !imageView.isLayoutRequested) {
          imageLoader.load(
            ImageUrls.resize(
              imageUrl,
              view.findViewById<CircleImageView>(ViewIds.image).width
            )
          )
            .into(view.findViewById<CircleImageView>(ViewIds.image))
        } else {
          // Defer loading until the view has a width to size the image request.
          val listener = ImageLoadOnLayoutListener(
            imageUrl,
            view
          )
          _pendingListener = listener
          imageView.addOnLayoutChangeListener(listener)
        }
      }
    }
    view.findViewById<TextView>(ViewIds.name).setText(props.buildText(view.context))
    view.findViewById<TextView>(ViewIds.time).setText(_notification.created.elapsedTimeString)
    // The listener captures the props of this render, so a click opens the most recently rendered
    // notification.
    view.setOnClickListener { view3: View ->
      onRowClick(
        props,
        view,
        view3
      )
    }
  }

  /**
   * Waits for the next layout of the image view, then loads the URL resized to the width it has by
   * then.
   */
  class ImageLoadOnLayoutListener(
    private val _url: String,
    private val _anchor: View
  ) : OnLayoutChangeListener {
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
      // Removing itself first makes the load run once, not on every later layout.
      view.removeOnLayoutChangeListener(this)
      val imageLoader = requireUserSession()
      imageLoader.load(
        ImageUrls.resize(
          _url,
          _anchor.findViewById<CircleImageView>(ViewIds.image).width
        )
      )
        .into(_anchor.findViewById<CircleImageView>(ViewIds.image))
    }
  }
}
