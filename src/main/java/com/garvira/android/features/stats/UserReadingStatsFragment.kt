/*
 * Shows a user's reading statistics as a list of widgets and keeps which week, year and month each
 * widget shows. The fragment holds three period fields: weekStart, shownYear and monthStart. On
 * every start it dispatches the all-time, preference and today/yesterday fetches, plus one fetch
 * per period. In Controller, each widget's previous and next actions first change its period
 * field, then fetch for the new value, then rebuild the models. That order matters because both
 * the fetch helpers and buildModels read the fields at call time.
 */
package com.garvira.android.features.stats

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyController
import app.resources.LayoutIds
import app.resources.ViewIds
import com.garvira.android.extensions.plusDays
import com.garvira.android.extensions.startOfWeek
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.EpoxyFragment
import java.util.Calendar
import java.util.GregorianCalendar

/**
 * A user's reading statistics (the "My stats" tab): pages read in a week and in a year, the
 * month's reading calendar, total contributions and reading preferences. The previous and next
 * buttons of each widget move its week, year or month; the statistics the widgets read are fetched
 * on every start and for each period shown.
 */
class UserReadingStatsFragment : EpoxyFragment(LayoutIds.fragmentUserReadingStats) {

  /**
   * Throws if the arguments lack the id, so the fragment must be created with argumentsFor.
   */
  private val userId: String get() = requireArguments().getString(ARG_USER_ID) ?: throw IllegalStateException()

  /**
   * Read only while the fragment is built, to seed shownYear and monthStart; it is not refreshed
   * later.
   */
  private val today = GregorianCalendar()
  private var weekStart: Calendar = GregorianCalendar().startOfWeek()
  private var shownYear: Int = today.get(Calendar.YEAR)
  /**
   * Uses the zero-based Calendar month and day 1, so a date in mid-March gives (year, 2, 1).
   */
  private var monthStart: Calendar = GregorianCalendar(shownYear, today.get(Calendar.MONTH), 1)

  private val controller by lazy { Controller() }

  override val recyclerView: RecyclerView? get() = view?.findViewById(ViewIds.statsRecyclerView)

  override fun createController(): EpoxyController = controller

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The layout manager is set before the first model build is requested.
    recyclerView?.layoutManager = UnpredictiveLinearLayoutManager(view.context)
    controller.requestModelBuild()
  }

  override fun onStart() {
    super.onStart()
    store.dispatch(UserRequests.FetchAllTimeReadingStats(userId))
    store.dispatch(UserRequests.FetchAllTimeAuthorsStats(userId))
    store.dispatch(UserRequests.FetchReadingPreferencesHour(userId))
    store.dispatch(UserRequests.FetchReadingPreferencesCategory(userId))
    // Today and yesterday are sent as two ranges in one request.
    store.dispatch(UserRequests.FetchReadingStatistics(userId, listOf(ReadingStatistics.getTodayRange(), ReadingStatistics.getYesterdayRange())))
    fetchWeek()
    fetchYear()
    fetchMonth()
  }

  /**
   * Seven daily ranges starting at weekStart, one for each day of the week shown.
   */
  private fun fetchWeek() =
    store.dispatch(UserRequests.FetchReadingStatistics(userId, ReadingStatistics.getDailyRanges(weekStart, 7)))

  /**
   * Reads shownYear when called, so the year actions must change the field before calling this.
   */
  private fun fetchYear() =
    store.dispatch(UserRequests.FetchReadingStatistics(userId, ReadingStatistics.getMonthlyRanges(shownYear, 0, 12)))

  private fun fetchMonth() = store.dispatch(UserRequests.FetchReadingStatistics(
    userId, ReadingStatistics.getDailyRanges(monthStart, monthStart.getActualMaximum(Calendar.DAY_OF_MONTH))))

  private fun moveMonth(months: Int) {
    // The Calendar is cloned before add, so the object held before stays as it was. add carries
    // into the year, so December plus one gives January of the next year.
    monthStart = (monthStart.clone() as Calendar).apply { add(Calendar.MONTH, months) }
    fetchMonth()
    controller.requestModelBuild()
  }

  /**
   * This is an inner class so that its action lambdas can reassign the fragment's period fields.
   */
  private inner class Controller : BaseEpoxyController() {
    override fun buildModels() {
      UserReadingsWidget(viewLifecycleOwner, Period.Week(userId, weekStart).apply {
        // The primary action is the previous week (7 days back) and the secondary action the next
        // week.
        primaryAction = { weekStart = weekStart.plusDays(-7); fetchWeek(); requestModelBuild() }
        secondaryAction = { weekStart = weekStart.plusDays(7); fetchWeek(); requestModelBuild() }
      }).addTo(this)
      UserReadingsWidget(viewLifecycleOwner, Period.Year(userId, shownYear).apply {
        primaryAction = { shownYear -= 1; fetchYear(); requestModelBuild() }
        secondaryAction = { shownYear += 1; fetchYear(); requestModelBuild() }
      }).addTo(this)
      // Year and zero-based month are taken from monthStart.
      val request = StatsRequest(userId, monthStart.get(Calendar.YEAR), monthStart.get(Calendar.MONTH)).apply {
        primaryAction = { moveMonth(-1) }
        secondaryAction = { moveMonth(1) }
      }
      // The model id includes request.toString(), so the id follows the month shown.
      ReadingCalendarWidget(viewLifecycleOwner, request).apply { id("ReadingCalendarWidget", request.toString()) }.addTo(this)
      UserTotalContributionsWidget(viewLifecycleOwner, userId).addTo(this)
      UserReadingPrefsWidget(viewLifecycleOwner, userId).addTo(this)
    }
  }

  companion object {
    private const val ARG_USER_ID = "user_id"

    /**
     * Builds the only argument that userId reads.
     */
    fun argumentsFor(userId: String) = Bundle().apply { putString(ARG_USER_ID, userId) }
  }
}
