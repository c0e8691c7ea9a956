/*
 * Cover form and review for one feed review row; both null means nothing to show.
 */
package com.garvira.android.components

import com.garvira.android.models.Form
import com.garvira.android.models.Review

data class FeedReviewProps(
  val form: Form? = null,
  val review: Review? = null
) {
  override fun toString(): String = "Props(form=$form, review=$review)"
}
