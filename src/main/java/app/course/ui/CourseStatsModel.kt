/*
 * Builds a course statistics card with four counters, a line chart of reading activity and a
 * grouped bar chart of contributions. The card is drawn from one immutable Data snapshot. bind
 * first styles both charts and shows their progress bars, then fills the counters, then calls the
 * two chart binders. Each binder shows its chart and hides its progress bar only when its series
 * was last updated at the course end time. Otherwise the spinner stays visible. unbind resets the
 * counters and clears both charts.
 */
package app.course.ui

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.R
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.garvira.android.models.AccountType
import com.garvira.android.models.CourseContributionItem
import com.garvira.android.models.CourseLeaderboardItem
import com.garvira.android.models.CourseStats
import com.garvira.android.ui.base.ViewEpoxyModel
import com.garvira.android.ui.base.views.StatsView

/**
 * One model per course. Every value the view shows comes from the data argument, so rebinding with
 * a new Data is the only way to change what is drawn.
 */
class CourseStatsModel(
    private val courseId: String,
    private val data: Data
) : ViewEpoxyModel(R.layout.course_item_stats) {
    /**
     * Every field is nullable. A null list keeps its chart in the loading state, and a null
     * courseStats passes null to every counter.
     */
    data class Data(
        val courseStats: CourseStats?,
        val globalActivity: List<CourseLeaderboardItem>?,
        val globalActivityUpdatedTime: Long?,
        val studentActivity: List<CourseLeaderboardItem>?,
        val contributions: List<CourseContributionItem>?,
        val contributionsUpdatedTime: Long?,
        val endTime: Long?,
        val selectedStudentId: String?,
        val accountType: AccountType?
    )

    init {
        /**
         * Combines a fixed prefix with courseId, so two models for the same course share an id and
         * models for different courses do not.
         */
        id("StatsEpoxyModel", courseId)
    }

    override val tag: Data
        get() = data

    /**
     * Shared styling for the activity chart's line series. Callers choose the colour and the axis.
     * Only the global average series in the student view passes dashed = true, which draws
     * 16-pixel dashes with 4-pixel gaps.
     */
    private fun createLineDataSet(
        entries: List<Entry>,
        label: String,
        colorId: Int,
        axisDependency: YAxis.AxisDependency,
        dashed: Boolean = false
    ): LineDataSet {
        return LineDataSet(entries, label).apply {
            mode = LineDataSet.Mode.HORIZONTAL_BEZIER
            color = colorId
            setCircleColor(colorId)
            lineWidth = 4f
            circleRadius = 2f
            setCircleHoleColor(colorId)
            setCircleColors(listOf(colorId))
            this.axisDependency = axisDependency
            // IntegerFormatter is set on each series so that point values are not drawn with
            // fractional digits.
            valueFormatter = IntegerFormatter()
            if (dashed) enableDashedLine(16f, 4f, 0f)
        }
    }

    /**
     * Fills the contribution bar chart with three series: comments, highlights and notes. Each is
     * indexed by position in contributions, and the x-axis labels come from each item's date.
     */
    private fun View.bindContributionChart(
        contributions: List<CourseContributionItem>?,
        contributionsUpdatedTime: Long?
    ) {
        val colorOne = ResourcesCompat.getColor(resources, R.color.res_series_one, null)
        val colorTwo = ResourcesCompat.getColor(resources, R.color.res_series_two, null)
        val colorFour = ResourcesCompat.getColor(resources, R.color.res_series_three, null)

        // The updated time is in seconds, the end time in milliseconds
        if (contributionsUpdatedTime == (data.endTime?.div(1000))) {
            if (contributions != null) {
                val contributionsBarSet = BarDataSet(
                    contributions.mapIndexed { index, comment ->
                        val countAllContributions =
                            comment.comments.sumOf { totals -> totals.users?.sumOf { user -> user.count ?: 0 } ?: 0 }
                        BarEntry(index.toFloat(), countAllContributions.toFloat())
                    },
                    context.getString(R.string.comments)
                ).apply {
                    color = colorOne
                    valueFormatter = IntegerFormatter()
                }
                val questionsBarSet = BarDataSet(
                    contributions.mapIndexed { index, comment ->
                        val countAllQuestions = comment.highlights
                            .sumOf { totals -> totals.users?.sumOf { user -> user.count ?: 0 } ?: 0 }
                        BarEntry(index.toFloat(), countAllQuestions.toFloat())
                    },
                    context.getString(R.string.highlights)
                ).apply {
                    color = colorTwo
                    valueFormatter = IntegerFormatter()
                }

                val scoreBarSet = BarDataSet(
                    contributions.mapIndexed { index, comment ->
                        val countAllQuestions = comment.notes
                            .sumOf { totals -> totals.users?.sumOf { user -> user.count ?: 0 } ?: 0 }
                        BarEntry(index.toFloat(), countAllQuestions.toFloat())
                    },
                    context.getString(R.string.notes)
                ).apply {
                    color = colorFour
                    valueFormatter = IntegerFormatter()
                }


                // Label i belongs to the bar group at index i, so dates must stay in the same
                // order as contributions.
                val dates = contributions.map { it.time.date }
                val contributionChart = findViewById<BarChart>(R.id.contributionChart)
                contributionChart.xAxis.valueFormatter = DateAxisFormatter(dates)
                // This local shadows the model's data property, so inside this block data means
                // the BarData, not the model's Data snapshot.
                val data = BarData(contributionsBarSet, questionsBarSet, scoreBarSet)
                // Three bars of 0.3 plus a group space of 0.1 and a bar space of 0 give a group
                // width of exactly 1.0. That lets each group fill one x unit, which matches the
                // integer index spacing.
                data.barWidth = 0.3f
                contributionChart.data = data
                findViewById<ProgressBar>(R.id.contributionProgress).visibility = GONE
                contributionChart.visibility = VISIBLE
                // groupBars moves the bars inside the data that is already set, so it must run
                // after contributionChart.data is assigned. Starting at -0.5 centres group i on x
                // = i, under its date label.
                contributionChart.groupBars(-0.5f, 0.1f, 0f)
                contributionChart.invalidate()
            } else {
                findViewById<ProgressBar>(R.id.contributionProgress).visibility = VISIBLE
                findViewById<BarChart>(R.id.contributionChart).visibility = GONE
            }
        } else {
            findViewById<ProgressBar>(R.id.contributionProgress).visibility = VISIBLE
            findViewById<BarChart>(R.id.contributionChart).visibility = GONE
        }
    }

    /**
     * Fills the activity line chart. The series depend on whether per-student activity is present,
     * and the account type decides which series are drawn.
     */
    private fun View.bindActivityChart(
        globalActivity: List<CourseLeaderboardItem>?,
        globalActivityUpdatedTime: Long?,
        studentActivity: List<CourseLeaderboardItem>?,
        selectedStudentId: String?,
        accountType: AccountType?,
    ) {
        val colorOne = ResourcesCompat.getColor(resources, R.color.res_series_one, null)
        val colorTwo = ResourcesCompat.getColor(resources, R.color.res_series_two, null)
        val colorFour = ResourcesCompat.getColor(resources, R.color.res_series_four, null)

        // The updated time is in seconds, the end time in milliseconds
        if (globalActivityUpdatedTime == (data.endTime?.div(1000))) {
            if (globalActivity != null) {
                val readersSet: LineDataSet?
                val timeSet: LineDataSet

                // With student data, both series are in minutes, so both use the left axis.
                // Without it, reader counts and minutes have different scales and are split across
                // the left and right axes.
                if (studentActivity != null) {
                    val studentTimeEntries =
                        studentActivity.mapIndexed { index, comment ->
                            Entry(
                                index.toFloat(),
                                comment.readingTime.values.sum().toFloat() / (60)
                            )
                        }
                    val globalTimeEntries =
                        globalActivity.mapIndexed { index, comment ->
                            Entry(
                                index.toFloat(),
                                if (comment.readingTime.values.isEmpty()) 0f
                                else ((comment.readingTime.values.sum().toFloat() / (60)) / comment.readingTime.values.size)
                            )
                        }

                    val studentTimeLabel = context.getString(R.string.reading_time)
                    val globalTimeLabel = context.getString(R.string.average_reading_time)

                    // In this branch readersSet holds the student's reading time, not reader
                    // counts. The teacher view therefore compares the student's time with the
                    // global average.
                    readersSet = createLineDataSet(studentTimeEntries, studentTimeLabel, colorTwo, YAxis.AxisDependency.LEFT)
                    timeSet = createLineDataSet(globalTimeEntries, globalTimeLabel, colorFour, YAxis.AxisDependency.LEFT, true)
                } else {
                    val readersEntries =
                        globalActivity.mapIndexed { index, comment ->
                            Entry(
                                index.toFloat(),
                                comment.uniqueReaders.toFloat()
                            )
                        }
                    val timeEntries =
                        globalActivity.mapIndexed { index, comment ->
                            Entry(
                                index.toFloat(),
                                comment.readingTime.values.sum().toFloat() / (60)
                            )
                        }

                    val readersLabel = context.getString(R.string.number_of_readers)
                    val timeLabel = context.getString(R.string.reading_time)

                    readersSet = createLineDataSet(readersEntries, readersLabel, colorOne, YAxis.AxisDependency.LEFT)
                    timeSet = createLineDataSet(timeEntries, timeLabel, colorTwo, YAxis.AxisDependency.RIGHT)
                }

                // X labels come from globalActivity only, so student entry i is drawn under the
                // date of global item i.
                val dates = globalActivity.map { it.time.date }
                // The students label is hidden whenever a student is selected. With no selection,
                // only a TEACHER account sees it.
                if (selectedStudentId != null) {
                    findViewById<TextView>(R.id.studentsLabel).visibility = GONE
                } else {
                    findViewById<TextView>(R.id.studentsLabel).visibility =
                        if (accountType == AccountType.TEACHER) VISIBLE else GONE
                }
                findViewById<TextView>(R.id.activityTitle).visibility = VISIBLE
                findViewById<ProgressBar>(R.id.activityProgress).visibility = GONE
                val chart = findViewById<LineChart>(R.id.activityChart)
                chart.xAxis.valueFormatter = DateAxisFormatter(dates)
                // A TEACHER sees both series. Any other account type, including null, sees only
                // timeSet.
                chart.data =
                    LineData(
                        if (accountType == AccountType.TEACHER) listOf(readersSet, timeSet) else listOf(
                            timeSet
                        )
                    )
                chart.visibility = VISIBLE
                chart.invalidate()
            } else {
                findViewById<ProgressBar>(R.id.activityProgress).visibility = VISIBLE
                findViewById<LineChart>(R.id.activityChart).visibility = GONE
            }
        } else {
            findViewById<ProgressBar>(R.id.activityProgress).visibility = VISIBLE
            findViewById<LineChart>(R.id.activityChart).visibility = GONE
        }
    }

    /**
     * Styling is reapplied on every bind because the view may be reused. Progress bars are made
     * visible before the chart binders run, so a chart whose data is not ready stays in the
     * loading state.
     */
    override fun bind(view: View) {
        super.bind(view)
        val activityChart = view.findViewById<LineChart>(R.id.activityChart)
        activityChart.description.text = ""
        activityChart.isDoubleTapToZoomEnabled = false
        activityChart.legend.typeface = ResourcesCompat.getFont(view.context, R.font.chart_legend)
        activityChart.legend.textColor = ResourcesCompat.getColor(view.resources, R.color.res_text, null)
        activityChart.legend.textSize = 13f
        activityChart.extraBottomOffset = 16f
        activityChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        activityChart.xAxis.gridColor = ResourcesCompat.getColor(view.resources, R.color.res_grid, null)
        activityChart.xAxis.textColor = ResourcesCompat.getColor(view.resources, R.color.res_text, null)
        // Both y-axes start at 0 with steps of 1, so small counts are not labelled with fractional
        // ticks. The right axis is needed for the time series in the non-student case.
        listOf(activityChart.axisLeft, activityChart.axisRight).forEach {
            it.isEnabled = true
            it.granularity = 1f
            it.axisMinimum = 0f
            it.textColor = ResourcesCompat.getColor(view.resources, R.color.res_text, null)
            it.textSize = 13f
        }
        // Touch is disabled, so the charts are static and cannot be dragged or zoomed.
        activityChart.setTouchEnabled(false)
        view.findViewById<ProgressBar>(R.id.activityProgress).visibility = VISIBLE
        val contributionChart = view.findViewById<BarChart>(R.id.contributionChart)
        contributionChart.description.text = ""
        contributionChart.isDoubleTapToZoomEnabled = false
        contributionChart.legend.typeface = ResourcesCompat.getFont(view.context, R.font.chart_legend)
        contributionChart.legend.textColor = ResourcesCompat.getColor(view.resources, R.color.res_text, null)
        contributionChart.legend.textSize = 13f
        contributionChart.extraBottomOffset = 16f
        contributionChart.xAxis.position = XAxis.XAxisPosition.BOTTOM
        contributionChart.xAxis.gridColor = ResourcesCompat.getColor(view.resources, R.color.res_grid, null)
        contributionChart.xAxis.textColor = ResourcesCompat.getColor(view.resources, R.color.res_text, null)
        // Only the left axis is used, because all three contribution series are plain counts on
        // the same scale.
        contributionChart.axisRight.isEnabled = false
        contributionChart.axisLeft.granularity = 1f
        contributionChart.axisLeft.setDrawGridLines(false)
        contributionChart.axisLeft.axisMinimum = 0f
        contributionChart.axisLeft.textColor = ResourcesCompat.getColor(view.resources, R.color.res_text, null)
        contributionChart.axisLeft.textSize = 13f
        contributionChart.setTouchEnabled(false)
        view.findViewById<ProgressBar>(R.id.contributionProgress).visibility = VISIBLE
        // A null courseStats passes null to every counter. That is the same value unbind uses to
        // reset them.
        view.findViewById<StatsView>(R.id.statsStudents).setCounter(data.courseStats?.students)
        view.findViewById<StatsView>(R.id.statsNotes).setCounter(data.courseStats?.notes)
        view.findViewById<StatsView>(R.id.statsHighlights).setCounter(data.courseStats?.highlights)
        view.findViewById<StatsView>(R.id.statsComments).setCounter(data.courseStats?.comments)
        // The activity chart is bound before the contribution chart. The two are independent, and
        // each only touches its own chart and progress bar.
        view.bindActivityChart(
            data.globalActivity,
            data.globalActivityUpdatedTime,
            data.studentActivity,
            data.selectedStudentId,
            data.accountType,
        )
        view.bindContributionChart(data.contributions, data.contributionsUpdatedTime)
    }

    /**
     * Undoes the data-specific part of bind so that a recycled view does not show another course's
     * numbers. Chart styling is left in place and is reapplied on the next bind.
     */
    override fun unbind(view: View) {
        super.unbind(view)
        view.findViewById<StatsView>(R.id.statsStudents).setCounter(null)
        view.findViewById<StatsView>(R.id.statsNotes).setCounter(null)
        view.findViewById<StatsView>(R.id.statsHighlights).setCounter(null)
        view.findViewById<StatsView>(R.id.statsComments).setCounter(null)
        // clear removes the chart's data, so a reused view starts empty until the next bind
        // supplies new series.
        view.findViewById<LineChart>(R.id.activityChart).clear()
        view.findViewById<BarChart>(R.id.contributionChart).clear()
    }
}
