/*
 * Shows one user's reading for a chosen month as a calendar grid, plus streak and engagement
 * figures. onViewInflated builds the grid of weekday initials and day cells. mapStateToProps turns
 * the store's reading statistics for that user and month into Props, and render fills the cells
 * and stat labels from them. bind sets the month title and the previous/next buttons. Those
 * buttons run the request's actions and then unbind, which clears both listeners.
 */
package com.garvira.android.features.stats

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import app.resources.ColorIds
import app.resources.DimenIds
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.extensions.*
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import java.text.DateFormatSymbols
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class ReadingCalendarWidget(
  owner: LifecycleOwner,
  private val request: StatsRequest,
) : StoreEpoxyModel<ReadingCalendarWidget.Props>(owner, ResourceIds.stats_reading_calendar) {

  /**
   * The request serves as the tag; its year, month and userId drive every date computation, and
   * its string form feeds the model id in init.
   */
  override val tag: StatsRequest
    get() = request

  /**
   * Walks day by day from the start of the week holding the 1st. It fills grid children from index
   * 7, because children 0 to 6 are the weekday header.
   */
  private fun bindCalendar(props: Props, view: View) {
    var calendarBegin: Calendar = GregorianCalendar().apply { setDate(tag.year, tag.month, 1) }.startOfWeek()
    var dayAlphaDelay = 0
    var i = 7 // Ignore first week corresponding to days of week.
    // The year test lets a walk that starts in the previous December reach a January. The check
    // runs only between weeks, so the last week is always completed with next-month days.
    while (calendarBegin.get(Calendar.YEAR) < tag.year ||
        calendarBegin.get(Calendar.YEAR) == tag.year &&
        calendarBegin.get(Calendar.MONTH) <= tag.month
    ) {
      for (j in 0 until 7) {
        val calendarDay = view.findViewById<ConstraintLayout>(ViewIds.calendarContainer).getChildAt(i++)
        val isCurrentMonth = calendarBegin.get(Calendar.YEAR) == tag.year &&
            calendarBegin.get(Calendar.MONTH) == tag.month
        if (isCurrentMonth) {
          calendarDay.visibility = View.VISIBLE
          // A missing list is replaced by an empty one, so each day gets a null count until data
          // arrives.
          val pageCountData = props.pageCountData ?: emptyList()
          bindDayCell(calendarDay, calendarBegin, pageCountData, props.dailyGoal)
          // Staggered fade-in: each in-month day starts 7 ms after the previous one, so the 31st
          // waits 210 ms.
          calendarDay.animateAlpha(endDelayInMillis = dayAlphaDelay.toLong())
          dayAlphaDelay += 7
        } else {
          // INVISIBLE rather than GONE keeps the cell's space, so the chained columns stay aligned
          // with the header.
          calendarDay.visibility = View.INVISIBLE
          calendarDay.findViewById<View>(ViewIds.itemButton).setOnClickListener(null)
        }
        calendarBegin = calendarBegin.plusDays(1)
      }
    }
    // Rows beyond the last used week are removed from layout so the container shrinks.
    while (i < view.findViewById<ConstraintLayout>(ViewIds.calendarContainer).childCount) {
      view.findViewById<ConstraintLayout>(ViewIds.calendarContainer).getChildAt(i++).visibility = View.GONE
    }

    // Loading progress.
    if (props.pageCountData == null) {
      // Null page data means the statistics are still loading, so the grid is dimmed behind the
      // spinner.
      view.findViewById<ConstraintLayout>(ViewIds.calendarContainer).alpha = .33f
      view.findViewById<ProgressBar>(ViewIds.calendarSpinner).visibility = View.VISIBLE
    } else {
      view.findViewById<ConstraintLayout>(ViewIds.calendarContainer).alpha = 1f
      view.findViewById<ProgressBar>(ViewIds.calendarSpinner).visibility = View.GONE
    }

    // Daily objective.
    if (props.dailyGoal != null) {
      // With a goal set the prompt is hidden. Without one, the button opens account settings.
      view.findViewById<TextView>(ViewIds.setYourGoalLabel).visibility = View.GONE
      view.findViewById<MaterialButton>(ViewIds.setYourGoalButton).visibility = View.GONE
      view.findViewById<MaterialButton>(ViewIds.setYourGoalButton).setOnClickListener(null)
    } else {
      view.findViewById<TextView>(ViewIds.setYourGoalLabel).visibility = View.VISIBLE
      view.findViewById<MaterialButton>(ViewIds.setYourGoalButton).visibility = View.VISIBLE
      view.findViewById<MaterialButton>(ViewIds.setYourGoalButton)
        .setOnClickListener { view.context.openGeneralAccountSettings() }
    }
  }

  /**
   * Each value is formatted with the default locale. A missing value passes null to
   * setTextWithFallback.
   */
  private fun bindStats(props: Props, view: View) {
    // Streaks.
    val currentStreak = view.findViewById<TextView>(ViewIds.currentStreakDaysValueLabel).apply {
      setTextWithFallback(props.currentStreakDays?.let { NumberFormat.getInstance().format(it) })
    }
    val longestStreak = view.findViewById<TextView>(ViewIds.longestStreakDaysValueLabel).apply {
      setTextWithFallback(props.longestStreakDays?.let { NumberFormat.getInstance().format(it) })
    }
    val daysObjectiveAttained = view.findViewById<TextView>(ViewIds.daysObjectiveAttainedValueLabel).apply {
      setTextWithFallback(props.daysObjectiveAttained?.let { NumberFormat.getInstance().format(it) })
    }
    // Engagement.
    val daysOfReading = view.findViewById<TextView>(ViewIds.daysOfReadingValueLabel).apply {
      setTextWithFallback(props.daysOfReading?.let { NumberFormat.getInstance().format(it) })
    }
    val daysOfGlosing = view.findViewById<TextView>(ViewIds.daysOfGlosingValueLabel).apply {
      setTextWithFallback(props.daysOfGlosing?.let { NumberFormat.getInstance().format(it) })
    }
    val consistency = view.findViewById<TextView>(ViewIds.consistencyValueLabel).apply {
      // Consistency is a fraction, so the percent formatter turns 0.42 into 42%.
      setTextWithFallback(props.consistency?.let { NumberFormat.getPercentInstance().format(it) })
    }

    // Animate all stats at once.
    val stats = listOf(
      currentStreak, longestStreak, daysObjectiveAttained, daysOfReading, daysOfGlosing, consistency
    )
    stats.forEach { it.animateAlpha() }
  }

  /**
   * The model binds with fixed start-of-month dates from the tag and today's date, used for the
   * title and for enabling the next button.
   */
  override fun bind(view: View) {
    super.bind(view)

    // Dates.
    val today = GregorianCalendar()
    val startOfMonth = GregorianCalendar().apply {
      setDate(tag.year, tag.month, 1)
    }

    // Actions.
    view.findViewById<MaterialButton>(ViewIds.previousMonthButton).setOnClickListener {
      tag.primaryAction?.invoke(view.context)
      // Unbinding right after the action drops both listeners, so repeated taps do nothing until
      // the next bind.
      unbind(view)
    }
    view.findViewById<MaterialButton>(ViewIds.nextMonthButton).setOnClickListener {
      tag.secondaryAction?.invoke(view.context)
      unbind(view)
    }
    // Next is enabled when the shown year is earlier than the current year, or its month index is
    // earlier than the current month.
    view.findViewById<MaterialButton>(ViewIds.nextMonthButton).isEnabled =
      (tag.year < today.get(Calendar.YEAR) || tag.month < today.get(Calendar.MONTH))

    // Date.
    view.findViewById<TextView>(ViewIds.dateLabel).text =
      SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(startOfMonth.time)
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    // render relies on this grid existing with fixed child indices: 0 to 6 for the header and 7 to
    // 48 for the six day rows.
    view.buildCalendarGrid()
  }

  override fun unbind(view: View) {
    view.findViewById<MaterialButton>(ViewIds.previousMonthButton).setOnClickListener(null)
    view.findViewById<MaterialButton>(ViewIds.nextMonthButton).setOnClickListener(null)
    super.unbind(view)
  }

  /**
   * Statistics are looked up by string keys: today, yesterday, all-time, and one range key per day
   * of the month. Each daily entry sums pagesRead over its reading records. An entry is null when
   * that day or the user's statistics are absent.
   */
  override fun mapStateToProps(state: AppState): Props {
    val startOfMonth = GregorianCalendar().apply { setDate(tag.year, tag.month, 1) }
    val stats = state.users.statistics[tag.userId]?.readingStatistics
    val todayStats = stats?.get(ReadingStatistics.getTodayKey())
    val yesterdayStats = stats?.get(ReadingStatistics.getYesterdayKey())
    val allTimeStats = stats?.get("all-time")
    val monthPageCountData = ReadingStatistics.getDailyRanges(startOfMonth, startOfMonth.endOfMonth()).map {
      stats?.get(ReadingStatistics.getRangeKey(it))?.reading?.sumBy { it.pagesRead }
    }
    val user = state.users.objects[tag.userId]
    // Arguments are positional and must follow the Props field order.
    return Props(
      user?.readingObjectives?.pageCount,
      monthPageCountData,
      if (todayStats?.longestReadingStreak == 0 && yesterdayStats != null) yesterdayStats.longestReadingStreak
      else todayStats?.longestReadingStreak,
      allTimeStats?.longestReadingStreak,
      allTimeStats?.daysObjectiveAttained,
      allTimeStats?.readingDays,
      allTimeStats?.glosingDays,
      user?.daysOnGarvira()?.toInt()?.takeIf { it > 0 }?.let { daysOnGarvira ->
        allTimeStats?.let { (allTimeStats.readingDays / daysOnGarvira.toDouble()).coerceAtMost(1.0) }
      },
    )
  }

  override fun render(props: Props, previousProps: Props?, view: View) {
    bindCalendar(props, view)
    bindStats(props, view)
  }

  /**
   * Clears the container, then lays out seven rows of seven views with one ConstraintSet cloned
   * from the empty container and applied at the end.
   */
  private fun View.buildCalendarGrid() {
    // Reset all children and apply a clean state.
    findViewById<ConstraintLayout>(ViewIds.calendarContainer).removeAllViews()
    val constraints = ConstraintSet().apply {
      clone(findViewById<ConstraintLayout>(ViewIds.calendarContainer))
    }
    val inflater = LayoutInflater.from(context)

    // Last view of the previous row, the next row is placed below it.
    var previousRowLastChild: View? = null
    // Persists across rows, so a row's first view is first linked to the previous row's last view.
    // The parent-start connection made at index 0 then replaces that link.
    var lastChild: View? = null

    // Adds a row of 7 views below the previous row.
    fun chainDayViews(buildView: (index: Int) -> View) {
      val viewChain = mutableListOf<View>().apply {
        for (i in 0 until 7) {
          val view = buildView(i)
          // ConstraintSet refers to views by id, so every generated view needs a unique one.
          view.id = View.generateViewId()
          add(view)
          findViewById<ConstraintLayout>(ViewIds.calendarContainer).addView(view)
        }
      }

      // Create the horizontal chain.
      viewChain.forEachIndexed { i, view ->
        constraints.constrainWidth(view.id, resources.getDimensionPixelSize(DimenIds.views_W))
        constraints.constrainHeight(view.id, resources.getDimensionPixelSize(DimenIds.views_H))
        // The first row hangs from the parent's top, and each later row sits below the previous
        // row's last view.
        constraints.connect(view.id, ConstraintSet.TOP, previousRowLastChild?.id ?: ConstraintSet.PARENT_ID,
          if (previousRowLastChild != null) ConstraintSet.BOTTOM else ConstraintSet.TOP)
        lastChild?.id?.let { constraints.connect(view.id, ConstraintSet.START, it, ConstraintSet.END) }
        when (i) {
          0 -> constraints.connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
          6 -> constraints.connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        }
        lastChild = view
      }
      // The spread chain distributes the seven fixed-size views evenly across the width, honouring
      // RTL layouts.
      constraints.createHorizontalChainRtl(ConstraintSet.PARENT_ID, ConstraintSet.START,
        ConstraintSet.PARENT_ID, ConstraintSet.END, viewChain.map(View::getId).toIntArray(), null,
        ConstraintSet.CHAIN_SPREAD)
      previousRowLastChild = lastChild
    }

    // First row holds the weekday initials, followed by 6 rows of 7 day cells.
    val firstDayOfWeek = GregorianCalendar().firstDayOfWeek
    chainDayViews { index ->
      (inflater.inflate(ResourceIds.stats_reading_calendar_day_week,
        findViewById<ConstraintLayout>(ViewIds.calendarContainer), false) as TextView).apply {
        // The weekdays array is 1-based (Sunday is 1, Saturday 7). With Monday as first day (2),
        // index 0 maps to (2+0-1)%7+1 = 2 (Monday), and index 6 maps to 1 (Sunday).
        text = DateFormatSymbols.getInstance().weekdays[(firstDayOfWeek + index - 1) % 7 + 1]
            .take(1)
            .uppercase(Locale.getDefault())
      }
    }

    // Six rows cover any month, since a month spans at most six weeks.
    for (i in 0 until 6) {
      chainDayViews {
        inflater.inflate(ResourceIds.stats_reading_calendar_day_number,
          findViewById<ConstraintLayout>(ViewIds.calendarContainer), false)
      }
    }

    // Pin the last row to the bottom of the parent.
    previousRowLastChild?.let {
      // Anchoring the last row to the parent's bottom closes the vertical constraints so the
      // container height wraps the grid.
      constraints.connect(it.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
    }
    constraints.applyTo(findViewById<ConstraintLayout>(ViewIds.calendarContainer))
  }

  private fun bindDayCell(itemView: View, date: Calendar, pageCountData: List<Int?>, dailyGoal: Int?) {
    // Calculate day page count and settings.
    val month = date.get(Calendar.MONTH)
    val day = date.get(Calendar.DATE)
    // Zero-based index into pageCountData, whose entries run one per day from the 1st.
    val dayOfMonth = day - 1
    val pagesCount = (month == tag.month)
        .takeIf { isCurrentMonth -> isCurrentMonth && dayOfMonth < pageCountData.size }
        ?.let { pageCountData[dayOfMonth] }
    // The time is cleared before comparing to now, so today counts as a past day.
    val isPastDay = (month == tag.month) &&
        date.withTimeCleared() <= Calendar.getInstance()

    // The date number is shown unless a known count meets the goal, in which case only the check
    // mark appears. Future days are gray4, read days green3, and unread past days gray2.
    if (pagesCount == null || dailyGoal == null || pagesCount < dailyGoal) {
      itemView.findViewById<TextView>(ViewIds.itemDateLabel).apply {
        visibility = View.VISIBLE
        text = NumberFormat.getInstance().format(day)
        setTextColor(ResourcesCompat.getColor(resources, when {
          !isPastDay -> ColorIds.gray4
          pagesCount != null && pagesCount > 0 -> ColorIds.green3
          else -> ColorIds.gray2
        }, null))
      }
      itemView.findViewById<ImageView>(ViewIds.itemCheckImage).visibility = View.GONE
    } else {
      itemView.findViewById<TextView>(ViewIds.itemDateLabel).visibility = View.GONE
      itemView.findViewById<ImageView>(ViewIds.itemCheckImage).visibility = View.VISIBLE
    }

    itemView.findViewById<View>(ViewIds.itemProgressView).apply {
      if (pagesCount != null && pagesCount > 0) {
        // Opacity grows with progress toward the goal: with a goal of 20, 10 pages gives 0.25 +
        // 0.375 = 0.625, while 40 pages gives 1.75, clamped to 1. Without a positive goal it is
        // fixed at 0.75.
        alpha = if (dailyGoal != null && dailyGoal > 0) {
          (.25f + .75f * (pagesCount / dailyGoal.toFloat())).coerceIn(0f, 1f)
        } else .75f
        visibility = View.VISIBLE
      } else {
        visibility = View.GONE
      }
    }

    // Calendar day popup.
    itemView.findViewById<View>(ViewIds.itemButton).apply {
      // Only today and earlier days open the per-day statistics popup.
      if (isPastDay) {
        visibility = View.VISIBLE
        setOnClickListener { view ->
          ReadingStatsPopup(owner, this@ReadingCalendarWidget.tag.userId, date).showPopup(view)
        }
      } else {
        visibility = View.GONE
        setOnClickListener(null)
      }
    }
  }

  /**
   * A data class, so two Props built from the same statistics compare equal.
   */
  data class Props(
    val dailyGoal: Int?,
    val pageCountData: List<Int?>?,
    val currentStreakDays: Int?,
    val longestStreakDays: Int?,
    val daysObjectiveAttained: Int?,
    val daysOfReading: Int?,
    val daysOfGlosing: Int?,
    val consistency: Double?,
  )

  init {
    /**
     * The fixed prefix plus the request's string form gives each requested month and user its own
     * id.
     */
    id("UserReadingSteadinessWidget", tag.toString())
  }
}
