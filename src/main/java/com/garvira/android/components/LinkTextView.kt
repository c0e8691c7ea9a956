/*
 * Gives rich text a link handler in which a link equal to "user" opens the profile for the given
 * user id. Every other link goes to the base provider's handler.
 */
package com.garvira.android.components

import android.content.Context
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import app.auth.RichTextSpanProvider
import app.resources.ColorIds
import com.garvira.android.extensions.openUser

class LinkTextView(context: Context, private val userId: UserId?) : RichTextSpanProvider(context) {
  @ColorInt
  override val textColor = ContextCompat.getColor(context, ColorIds.linkText)

  private val linkClickHandler: (Link: Link) -> Unit = { link: Link ->
    if (link == "user") {
      // With a null user id the user link does nothing.
      if (userId != null) {
        context.openUser(userId)
      }
    } else {
      super.onLinkClicked?.invoke(link)
    }
  }

  override val onLinkClicked: ((Link) -> Unit)? get() = linkClickHandler
}
