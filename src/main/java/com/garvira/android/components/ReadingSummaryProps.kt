/*
 * Holds the values shown in a reading summary for one user. The nullable counts and objectives can
 * be absent rather than zero.
 */
package com.garvira.android.components

import com.garvira.android.models.ReadingObjectives

data class ReadingSummaryProps(
  val isCurrentUser: Boolean,
  val isTeacher: Boolean,
  val readingObjectives: ReadingObjectives?,
  val readingTimeMinutes: Int?,
  val pagesRead: Int?,
  val annotationCount: Int?,
  val highlightCount: Int?,
  val reactionCount: Int?,
  val isOffline: Boolean,
)
{
  /**
   * Lists every field in declaration order under the short name Props.
   */
  override fun toString() =
    "Props(isCurrentUser=$isCurrentUser, isTeacher=$isTeacher, readingObjectives=$readingObjectives, readingTimeMinutes=$readingTimeMinutes, pagesRead=$pagesRead, annotationCount=$annotationCount, highlightCount=$highlightCount, reactionCount=$reactionCount, isOffline=$isOffline)"
}
