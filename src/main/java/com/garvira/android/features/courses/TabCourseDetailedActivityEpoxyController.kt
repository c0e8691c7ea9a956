/*
 * Shows per-student activity for one course from the app state. mapStateToProps takes that
 * course's student stats, ordered by reading time, longest first. buildModels always adds an
 * activity header. A placeholder replaces the rest when no student has any activity. Otherwise it
 * adds a count of inactive students and then one contributor cell per student, or a loading cell
 * while the stats are still null.
 */
package com.garvira.android.features.courses

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.components.CourseContributorCell
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.CourseStats
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import app.resources.DrawableIds
import app.resources.StringIds

class TabCourseDetailedActivityEpoxyController(owner: LifecycleOwner, private val courseId: String) :
    BaseConnectedEpoxyController<TabCourseDetailedActivityEpoxyController.Props>(owner) {
  data class Props(val contributions: List<Pair<String, CourseStats>>?)

  /**
   * A student counts as inactive only when all five stats are zero, so any single nonzero value
   * makes them active.
   */
  private val Pair<String, CourseStats>.inactive: Boolean
    get() = second.notes == 0 && second.comments == 0 && second.highlights == 0 && second.pagesRead == 0 && second.readingTime == 0f

  override fun buildModels() {
    val (contributions) = props
    ActivityHeaderModel().addTo(this)
    // Null while stats are missing, which skips both the placeholder check and the count header.
    val inactiveCount = contributions?.count { it.inactive }

    // Placeholder when no contributor has any recorded activity
    if (contributions != null && inactiveCount == contributions.size) {
      // An empty list also lands here, since an inactive count of 0 equals a size of 0.
      EmptyDataSourcePlaceholder.PlaceholderModel(
              EmptyDataSourcePlaceholder.PlaceholderData(
                  titleResId = StringIds.noCoursesTitle,
                  subtitleResId = StringIds.noCoursesSubtitle,
                  imageResId = DrawableIds.emptyCoursesImage))
          .addTo(this)
      return
    }

    // For example, with 3 students of whom 1 is inactive, this adds a count header of 1, followed
    // by 3 cells.
    inactiveCount?.let { CountHeaderModel(it).addTo(this) }

    // forEach returns Unit for any non-null list, so the loading cell appears only when
    // contributions is null.
    contributions?.forEach { (studentId, stats) ->
      CourseContributorCell(owner, studentId, stats).addTo(this)
    }
        ?: run { LoadingCell("LoadIndicator").addTo(this) }
  }

  override fun mapStateToProps(state: AppState): Props {
    // The stats are sorted ascending by readingTime and then reversed, so the longest reader comes
    // first; this is null when the course has no entry.
    val stats = state.courses.studentStats[courseId]?.let { allStats ->
      allStats.toList().sortedBy { it.second.readingTime }.reversed()
    }
    return Props(stats)
  }
}
