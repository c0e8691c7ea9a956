/*
 * Carries ReadingActivityParams together with a callback. The callback is declared in the class
 * body, so equals, hashCode and copy use only the params, and it defaults to a no-op.
 */
package com.garvira.android.components

import app.analytics.TagAction
import com.garvira.android.models.ReadingActivityParams

data class ReadingActivityArgs(val readingActivityParams: ReadingActivityParams) {

  var callback: (ReadingActivityParams, TagAction) -> Unit = { _, _ -> }

  /**
   * Prints only the params, under the label "Data".
   */
  override fun toString(): String {
    return "Data(readingActivityParams=$readingActivityParams)"
  }
}
