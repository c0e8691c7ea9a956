/*
 * Pairs a reading activity with its parameters as one value, with equality over both and a shorter
 * string form.
 */
package com.garvira.android.components

import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityParams

data class ReadingActivityWithParams(
  val readingActivity: ReadingActivity,
  val readingActivityParams: ReadingActivityParams
) {
  override fun toString(): String =
    "Data(readingActivity=$readingActivity, readingActivityParams=$readingActivityParams)"
}
