/*
 * Shows one user's reading statistics for a week or a year as a store-backed Epoxy model. It draws
 * a bar chart of pages read per range with an optional goal line, and six counters that can carry
 * a "today" pill. mapStateToProps turns app state into Props by looking up one statistics entry
 * per range key; the result counts only when every range is present. onViewInflated sets the chart
 * styling and the click targets that do not depend on props. bind sets the period label, the
 * navigation buttons and the x-axis formatter; render then draws the chart in a loading, empty or
 * filled state and binds the counters.
 */
package com.garvira.android.features.stats

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import app.resources.ColorIds
import app.resources.DimenIds
import app.resources.FontIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.LimitLine
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.model.GradientColor
import com.garvira.android.extensions.clearTime
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.fadeAlpha
import com.garvira.android.extensions.getDimensionDp
import com.garvira.android.extensions.isSameWeek
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.plusDays
import com.garvira.android.extensions.setDate
import com.garvira.android.features.stats.Period.Week as WeekPeriod
import com.garvira.android.features.stats.Period.Year as YearPeriod
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.RoundedBarRenderer
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.StatsView
import com.google.android.material.button.MaterialButton
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Reads statistics for data.userId from the store. The period in data decides both how many bars
 * are drawn and how the label and the axis are formatted.
 */
class UserReadingsWidget(owner: LifecycleOwner, val data: Period) : StoreEpoxyModel<UserReadingsWidget.Props>(owner, LayoutIds.widget_user_readings) {
    init {
        // The id includes data.toString(), so models for different periods or users are kept apart
        // only as far as their string forms differ.
        id("UserReadingsAndContributionsWidget", data.toString())
    }

    override fun mapStateToProps(state: AppState): Props {
        val statistics = state.users.statistics[data.userId]

        // These ranges decide which keys are looked up below and how many results must be found. A
        // week asks for 7 daily ranges starting at data.startDate.
        val dailyRanges = when (data) {
            is WeekPeriod -> ReadingStatistics.getDailyRanges(data.startDate, 7)
            is YearPeriod -> ReadingStatistics.getMonthlyRanges(data.year, 0, 12)
        }

        // mapNotNull drops ranges with no entry, and takeIf then turns the whole list into null if
        // any were dropped. For example, 6 of 7 days found gives null, which render shows as the
        // loading state rather than as a partial chart.
        val readingStatistics = statistics?.readingStatistics?.let { readingStatistics ->
            dailyRanges.mapNotNull { readingStatistics[ReadingStatistics.getRangeKey(it.first, it.second)] }
        }?.takeIf { it.size == dailyRanges.size }

        // Today at midnight, used to test whether the period contains today.
        val rangeStart = GregorianCalendar()
        rangeStart.clearTime()

        // Today's statistics are looked up only when today falls within startDate..end, inclusive
        // at both ends. For a past period every today* prop is null, so no pill is shown.
        val readingStatisticsToday = if (data.startDate <= rangeStart && rangeStart <= data.end)
            statistics?.readingStatistics?.get(ReadingStatistics.getTodayKey())
        else null

        // isCurrentUser later decides where the books counter navigates.
        val isCurrentUser = data.userId == state.auth.id
        val user = state.users.objects[data.userId]

        // pageCountData holds one sum of pagesRead per range, with a range whose reading is null
        // counting as 0. The totals flatten the reading entries of all ranges before summing,
        // while the today values come from the single today entry.
        return Props(
            isCurrentUser,
            user?.readingObjectives?.pageCount,
            readingStatistics?.map { it.reading?.sumOf { reading -> reading.pagesRead } ?: 0 },
            readingStatistics?.flatMap { it.reading ?: emptyList() }?.sumOf { it.annotations },
            readingStatisticsToday?.reading?.sumOf { it.annotations },
            readingStatistics?.flatMap { it.reading ?: emptyList() }?.sumOf { it.reactions },
            readingStatisticsToday?.reading?.sumOf { it.reactions },
            readingStatistics?.flatMap { it.reading ?: emptyList() }?.sumOf { it.highlights },
            readingStatisticsToday?.reading?.sumOf { it.highlights },
            readingStatistics?.sumOf { it.collectedForms },
            readingStatisticsToday?.collectedForms,
            readingStatistics?.sumOf { it.bookstoreVisits },
            readingStatisticsToday?.bookstoreVisits,
            readingStatistics?.sumOf { it.reviews },
            readingStatisticsToday?.reviews
        )
    }

    override fun bind(view: View) {
        super.bind(view)

        // Carries the current time. It is compared by week for the week label and by year for the
        // year label.
        val today = GregorianCalendar()

        // Both actions are optional; with a null action the button click does nothing.
        view.findViewById<MaterialButton>(ViewIds.previousPeriodButton).setOnClickListener {
            data.primaryAction?.invoke(view.context)
        }

        view.findViewById<MaterialButton>(ViewIds.nextPeriodButton).setOnClickListener {
            data.secondaryAction?.invoke(view.context)
        }

        // Sets the label text and the next button state from data. The next button is disabled for
        // the current week or year, so navigation can't go past the present.
        fun updatePeriodLabel() {
            val nextPeriodButton = view.findViewById<MaterialButton>(ViewIds.nextPeriodButton)
            when (data) {
                is WeekPeriod -> {
                    // A week containing today gets the fixed "this week" text instead of a date
                    // range, and there is no later week to move to.
                    if (data.startDate.isSameWeek(today)) {
                        view.findViewById<TextView>(ViewIds.periodLabel).text =
                            view.resources.getString(StringIds.this_week)
                        nextPeriodButton.isEnabled = false
                    } else {
                        // The range is inclusive, so the sixth day after the start is the last day
                        // of a 7-day week.
                        val end = data.startDate.plusDays(6)

                        val flags = run {
                            var flags = 0

                            // The year is shown when the week crosses a year boundary or ends
                            // outside the current year. A week running from late December into
                            // January shows years on both dates; a week wholly within the current
                            // year shows only day and month.
                            if (data.startDate.get(GregorianCalendar.YEAR) != end.get(GregorianCalendar.YEAR) ||
                                end.get(GregorianCalendar.YEAR) != today.get(GregorianCalendar.YEAR))
                                flags = flags or DateUtils.FORMAT_SHOW_YEAR

                            flags or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_ABBREV_MONTH
                        }

                        view.findViewById<TextView>(ViewIds.periodLabel).text =
                            DateUtils.formatDateRange(
                                view.context, data.startDate.timeInMillis, end.timeInMillis, flags)
                        nextPeriodButton.isEnabled = true
                    }
                }

                is YearPeriod -> {
                    val calendar = GregorianCalendar()
                    // Month 0 is January in GregorianCalendar, so the date is the first day of
                    // data.year.
                    calendar.setDate(data.year, 0, 1)
                    view.findViewById<TextView>(ViewIds.periodLabel).text =
                        SimpleDateFormat("yyyy", Locale.getDefault()).format(calendar.time)

                    // Next stays enabled only while data.year is before the current year; for the
                    // current year it is disabled.
                    nextPeriodButton.isEnabled = data.year < today.get(GregorianCalendar.YEAR)
                }
            }
        }
        updatePeriodLabel()

        // The formatter depends on data, so it is set on every bind rather than once at inflation.
        // It labels bars by weekday from startDate or by month of the year.
        view.findViewById<BarChart>(ViewIds.pageCountChart).xAxis.let { xAxis ->
            xAxis.setValueFormatter(when (data) {
                is WeekPeriod -> WeekdayAxisFormatter(data.startDate)
                is YearPeriod -> MonthAxisFormatter(data.year)
            })
        }
    }

    /**
     * Value object produced by mapStateToProps and consumed by render. A null pageCountData means
     * the statistics are not all loaded yet, and a null today* value means no pill.
     */
    data class Props(
        val isCurrentUser: Boolean,

        val dailyPageCountGoal: Int?,
        val pageCountData: List<Int>?,
        val totalAnnotationsCount: Int?,
        val todayAnnotationsCount: Int?,
        val totalReactionsCount: Int?,
        val todayReactionsCount: Int?,
        val totalColorHighlightsCount: Int?,
        val todayColorHighlightsCount: Int?,
        val totalCollectedBooksCount: Int?,
        val todayCollectedBooksCount: Int?,
        val totalBookstoreVisitsCount: Int?,
        val todayBookstoreVisitsCount: Int?,
        val totalBookReviewsCount: Int?,
        val todayBookReviewsCount: Int?
    )

    /**
     * Listeners are cleared before super.unbind so a recycled view keeps no reference to this
     * model's data. The spinner is hidden so a reused view doesn't start in the loading state.
     */
    override fun unbind(view: View) {
        view.findViewById<MaterialButton>(ViewIds.previousPeriodButton).setOnClickListener(null)
        view.findViewById<MaterialButton>(ViewIds.nextPeriodButton).setOnClickListener(null)

        view.findViewById<ProgressBar>(ViewIds.pageCountSpinner).visibility = View.GONE

        super.unbind(view)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)

        view.findViewById<BarChart>(ViewIds.pageCountChart).let { chart ->
            // Configure the page count chart.
            chart.description = null
            // Extra room below the chart for the x-axis labels.
            chart.setExtraBottomOffset(16f)
            // The chart is display-only, so taps and drags are ignored.
            chart.setTouchEnabled(false)

            chart.xAxis.let { xAxis ->
                xAxis.setEnabled(true)

                xAxis.setTypeface(ResourcesCompat.getFont(view.context, FontIds.font))
                xAxis.setTextSize(view.resources.getDimensionDp(DimenIds.chart_text_size))
                xAxis.setTextColor(ContextCompat.getColor(view.context, ColorIds.chart_label_color))

                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
                xAxis.setDrawGridLines(false)
                xAxis.setDrawAxisLine(false)
            }

            // Values are read on the right axis only; every data set in drawPageChart is attached
            // to RIGHT to match.
            chart.axisLeft.let { axisLeft ->
                axisLeft.setEnabled(false)
            }

            chart.axisRight.let { axisRight ->
                axisRight.setEnabled(true)

                axisRight.setTypeface(ResourcesCompat.getFont(view.context, FontIds.font))
                axisRight.setTextSize(view.resources.getDimensionDp(DimenIds.chart_text_size))
                axisRight.setTextColor(ContextCompat.getColor(view.context, ColorIds.chart_label_color))

                axisRight.setDrawAxisLine(false)
                // Aims for about 4 labels without forcing exactly 4, so the library may choose
                // round steps.
                axisRight.setLabelCount(4, false)
                axisRight.setAxisLineWidth(1f)
                axisRight.setGridColor(ContextCompat.getColor(view.context, ColorIds.grid_color))
                axisRight.setGridLineWidth(1f)
            }

            chart.legend.let { legend ->
                legend.setTypeface(ResourcesCompat.getFont(view.context, FontIds.font))
                legend.setTextSize(view.resources.getDimensionDp(DimenIds.chart_text_size))
                legend.setTextColor(ContextCompat.getColor(view.context, ColorIds.legend_text_color))
                legend.setXEntrySpace(16f)
            }

            // Replaces the default bar renderer with one that rounds bars using a radius of 4 dp
            // converted to pixels.
            chart.renderer = RoundedBarRenderer(
                chart, chart.animator, chart.viewPortHandler, view.context.dpToPx(4f)
            )

            // These listeners depend only on data.userId, so they are set once here. The books
            // counter's listener is set in bindStats instead because it depends on props.
            view.findViewById<StatsView>(ViewIds.annotationsStats).setOnClickListener {
                view.context.openUser(data.userId, UserFragment.UserTab.HIGHLIGHTS)
            }
            view.findViewById<StatsView>(ViewIds.reactionsStats).setOnClickListener {
                view.context.openUser(data.userId, UserFragment.UserTab.HIGHLIGHTS)
            }
            view.findViewById<StatsView>(ViewIds.highlightsStats).setOnClickListener {
                view.context.openUser(data.userId, UserFragment.UserTab.HIGHLIGHTS)
            }

            // The bookstore counter opens the explore tab rather than the user's page.
            view.findViewById<StatsView>(ViewIds.bookstoreStats).setOnClickListener {
                view.context.navigateToHomeTab(HomeTab.EXPLORE)
            }
            view.findViewById<StatsView>(ViewIds.reviewsStats).setOnClickListener {
                view.context.openUser(data.userId, UserFragment.UserTab.REVIEWS)
            }
        }
    }

    /**
     * Produces a list of zeros with the same count as the real data, 7 for a week and 12 for a
     * year. This keeps the bar layout stable in the loading and empty states and satisfies the
     * non-empty check in drawPageChart.
     */
    private fun emptyPageCounts(period: Period) = when (period) {
        is WeekPeriod -> (1..7)
        is YearPeriod -> (1..12)
    }.map { 0 }

    /**
     * Picks one of three chart states; the counters are bound in every state.
     */
    override fun render(props: Props, previousProps: Props?, view: View) {
        // Null means at least one range had no statistics. The chart shows zeros at half opacity
        // with the spinner over it.
        if (props.pageCountData == null) {
            drawPageChart(view, emptyPageCounts(data), props.dailyPageCountGoal)
            view.findViewById<BarChart>(ViewIds.pageCountChart).alpha = 0.5f
            view.findViewById<ProgressBar>(ViewIds.pageCountSpinner).visibility = View.VISIBLE
            view.findViewById<TextView>(ViewIds.noReadingsForPeriodLabel).visibility = View.GONE
        } else if (props.pageCountData.all { it <= 0 }) {
            drawPageChart(view, emptyPageCounts(data), props.dailyPageCountGoal)
            view.findViewById<BarChart>(ViewIds.pageCountChart).alpha = 0.5f
            view.findViewById<ProgressBar>(ViewIds.pageCountSpinner).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.noReadingsForPeriodLabel).visibility = View.VISIBLE
        } else {
            // Real data is drawn at full opacity with the spinner and the empty label hidden.
            drawPageChart(view, props.pageCountData, props.dailyPageCountGoal)
            view.findViewById<BarChart>(ViewIds.pageCountChart).alpha = 1f
            view.findViewById<ProgressBar>(ViewIds.pageCountSpinner).visibility = View.GONE
            view.findViewById<TextView>(ViewIds.noReadingsForPeriodLabel).visibility = View.GONE
        }

        // Bind the stats views.
        bindStats(props, view)
    }

    /**
     * Pushes each total and today pair into its counter view and fades all six in.
     */
    private fun bindStats(props: Props, view: View) {
        // The pill appears only for a today count of at least 1. A count of 0 or null leaves the
        // counter without a pill, while a null total is passed through to the counter as is.
        fun buildStatsViewModel(context: Context, total: Int?, today: Int?) = StatsView.Data(
            counter = total,
            pillText = if (today != null && today >= 1)
                context.getString(StringIds.today_count, today) else null
        )

        view.findViewById<StatsView>(ViewIds.annotationsStats).bind(
            buildStatsViewModel(
                view.context, props.totalAnnotationsCount, props.todayAnnotationsCount
            )
        )
        view.findViewById<StatsView>(ViewIds.reactionsStats).bind(
            buildStatsViewModel(
                view.context, props.totalReactionsCount, props.todayReactionsCount
            )
        )
        view.findViewById<StatsView>(ViewIds.highlightsStats).bind(
            buildStatsViewModel(
                view.context, props.totalColorHighlightsCount, props.todayColorHighlightsCount
            )
        )
        view.findViewById<StatsView>(ViewIds.booksStats).bind(
            buildStatsViewModel(
                view.context, props.totalCollectedBooksCount, props.todayCollectedBooksCount
            )
        )
        // Set on each render because the target depends on props.isCurrentUser. The current user
        // goes to the My Books tab; anyone else opens that user's books tab.
        view.findViewById<StatsView>(ViewIds.booksStats).setOnClickListener {
            if (props.isCurrentUser)
                view.context.navigateToHomeTab(HomeTab.MY_BOOKS)
            else
                view.context.openUser(data.userId, UserFragment.UserTab.BOOKS)
        }
        view.findViewById<StatsView>(ViewIds.bookstoreStats).bind(
            buildStatsViewModel(
                view.context, props.totalBookstoreVisitsCount, props.todayBookstoreVisitsCount
            )
        )
        view.findViewById<StatsView>(ViewIds.reviewsStats).bind(
            buildStatsViewModel(
                view.context, props.totalBookReviewsCount, props.todayBookReviewsCount
            )
        )

        // Animate the stats views.
        listOf(
            view.findViewById<StatsView>(ViewIds.annotationsStats),
            view.findViewById<StatsView>(ViewIds.reactionsStats),
            view.findViewById<StatsView>(ViewIds.highlightsStats),
            view.findViewById<StatsView>(ViewIds.booksStats),
            view.findViewById<StatsView>(ViewIds.bookstoreStats),
            view.findViewById<StatsView>(ViewIds.reviewsStats)
        ).forEach { it.fadeAlpha() }
    }

    /**
     * Builds and draws the bar chart from one value per range. The goal scales the y-axis, colours
     * the bars below it and adds a limit line and a legend entry.
     */
    private fun drawPageChart(view: View, pageCountData: List<Int>, dailyPageCountGoal: Int?) {
        // Throws IllegalStateException for an empty list; render always passes 7 or 12 values.
        check(pageCountData.isNotEmpty())

        // For a year, the daily goal is scaled to a monthly goal.
        val goal = when (data) {
            is WeekPeriod -> dailyPageCountGoal
            is YearPeriod -> dailyPageCountGoal?.times(30)
        }

        // Add a data set with one bar per page count.
        val dataSets = mutableListOf<IBarDataSet>()
        run {
            // Each value becomes a bar at x = its index. For example, [12, 0, 30] gives bars at x
            // 0, 1 and 2 with heights 12, 0 and 30.
            val dataSet = BarDataSet(
                pageCountData.mapIndexed { index, data -> BarEntry(index.toFloat(), data.toFloat()) },
                view.resources.getString(StringIds.pages_read)
            )
            // One gradient per bar, in the same order as the entries. With a goal of 20, [25, 10]
            // gives the default colours for the first bar and the below-goal colours for the
            // second. Without a goal, every bar uses the default colours.
            dataSet.setGradientColors(
                pageCountData.map { currentData ->
                    if (goal != null && currentData < goal) {
                        GradientColor(
                            ContextCompat.getColor(view.context, ColorIds.belowGoalBarTopColor),
                            ContextCompat.getColor(view.context, ColorIds.belowGoalBarBottomColor)
                        )
                    } else {
                        GradientColor(
                            ContextCompat.getColor(view.context, ColorIds.defaultBarTopColor),
                            ContextCompat.getColor(view.context, ColorIds.defaultBarBottomColor)
                        )
                    }
                }
            )
            dataSet.setDrawValues(false)
            dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT)
            dataSets.addAll(listOf(dataSet))
        }

        // Add a transparent dummy data set on the right axis.
        run {
            // Its only entry sits at x 0 with height 0 and has a transparent colour, so it draws
            // nothing visible.
            val dataSet = BarDataSet(
                listOf(BarEntry(0f, 0f)), null
            )
            dataSet.setColors(listOf(ContextCompat.getColor(view.context, android.R.color.transparent)))
            dataSet.setDrawValues(false)
            dataSet.setAxisDependency(YAxis.AxisDependency.RIGHT)
            dataSets.add(dataSet)
        }

        val chart = view.findViewById<BarChart>(ViewIds.pageCountChart)
        chart.setData(
            BarData(dataSets).apply {
                // Bar widths for 7 daily or 12 monthly bars.
                setBarWidth(
                    when (data) {
                        is WeekPeriod -> 0.385f
                        is YearPeriod -> 0.435f
                    }
                )
            }
        )
        // One x label per bar is requested, without forcing the count.
        chart.xAxis.setLabelCount(pageCountData.size, false)

        // Show the goal as a limit line on the right axis.
        chart.axisRight.let { axisRight ->
            axisRight.removeAllLimitLines()

            // A goal of null or 0 adds no line. For a year, a daily goal of 10 becomes a monthly
            // line at 300.
            if (goal != null && goal > 0) {
                val line = LimitLine(goal.toFloat())
                line.setLineColor(ContextCompat.getColor(view.context, ColorIds.goalLineColor))
                line.setLineWidth(2f)
                line.setTypeface(
                    ResourcesCompat.getFont(view.context, FontIds.goal_line_font)
                )
                line.setTextSize(view.resources.getDimensionDp(DimenIds.chart_text_size))
                line.setTextColor(
                    ContextCompat.getColor(view.context, ColorIds.goalLineColor)
                )
                axisRight.addLimitLine(line)
            }
        }

        // The top of the axis is the largest of 110% of the goal, the highest bar and 5. With a
        // goal of 20 and a highest bar of 15 the maximum is 22, so the line sits below the top.
        // With no goal and bars of [2, 3] it is 5, so small counts don't fill the chart height.
        chart.axisRight.setAxisMaximum(
            maxOf(goal?.times(1.1f) ?: 0f, pageCountData.maxOrNull()?.toFloat() ?: 0f, 5f)
        )

        // A custom legend replaces the generated one. "Pages read" is always shown, and the goal
        // entry is added under the same goal > 0 condition as the limit line.
        chart.legend.setCustom(
            arrayListOf<LegendEntry>().apply {
                add(
                    LegendEntry(
                        view.resources.getString(StringIds.pages_read), Legend.LegendForm.SQUARE,
                        8f, 0f, null,
                        ContextCompat.getColor(view.context, ColorIds.defaultBarTopColor)
                    )
                )
                if (goal != null && goal > 0) {
                    add(
                        LegendEntry(
                            view.resources.getString(StringIds.reading_goal), Legend.LegendForm.SQUARE,
                            8f, 0f, null,
                            ContextCompat.getColor(view.context, ColorIds.goalLegendColor)
                        )
                    )
                }
            }
        )

        // Both animations run for 300 ms: bars grow linearly along x and with an accelerating
        // curve along y.
        chart.animateX(300, Easing.Linear)
        chart.animateY(300, AccelerateEasing())

        // Requests a redraw so the new data, axis limits and legend take effect.
        chart.invalidate()
    }

    /**
     * Adapts Android's AccelerateInterpolator, with factor 1.2, to the chart library's easing
     * interface so it can drive the y animation.
     */
    class AccelerateEasing : Easing.EasingFunction {
        private val interpolator = AccelerateInterpolator(1.2f)
        override fun getInterpolation(input: Float) = interpolator.getInterpolation(input)
    }
}
