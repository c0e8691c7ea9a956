/*
 * Props holding optional user content; FeedItemContentCell hides its content views when it is
 * null.
 */
package com.garvira.android.components

import com.garvira.android.models.UserContent

data class UserContentProps(
  val userContent: UserContent? = null
) {
  override fun toString() = "Props(userContent=$userContent)"
}
