/*
 * Optional inputs for a review cell: id, separator flag and mode, defaulting to null or false.
 */
package com.garvira.android.components

data class ReviewData(
  val reviewId: String? = null,
  val showSeparator: Boolean = false,
  val mode: ReviewCellMode? = null
) {
  override fun toString(): String =
    "Data(reviewId=$reviewId, showSeparator=$showSeparator, mode=$mode)"
}
