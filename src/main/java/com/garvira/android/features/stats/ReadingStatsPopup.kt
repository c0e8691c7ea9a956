/*
 * Shows a popup with one user's reading stats for one day and keeps it updated from the store
 * while it is open. showPopup inflates the content and connects a store subscription whose render
 * binds Props into that content. It then shows a PopupWindow at the anchor. Props.create builds
 * the figures by summing the day's reading entries and reading the user's page goal. bindStats
 * turns those figures into minute and page labels, a goal progress ring and a motivating line. The
 * popup and the subscription are both held in fields, so a new showPopup or a dismissal ends the
 * earlier subscription.
 */
package com.garvira.android.features.stats

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.PopupWindow
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import app.resources.R
import com.garvira.android.extensions.configureDismissible
import com.garvira.android.extensions.setTextWithFallback
import com.garvira.android.extensions.showAtAnchor
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.CircularProgressView
import com.garvira.android.ui.GarviraTextView
import java.text.NumberFormat
import java.util.Calendar
import kotlin.math.roundToInt

class ReadingStatsPopup(
    private val owner: LifecycleOwner,
    private val userId: String,
    private val date: Calendar
) : AppComponent {
    /**
     * The popup currently shown, or null. The dismiss listener compares against it so that
     * dismissing an older popup does not clear a newer one.
     */
    private var popup: PopupWindow? = null
    private var statsSubscription: StoreConnection? = null

    fun showPopup(anchor: View) {
        // Tears down any earlier subscription and popup before building new ones, so repeated
        // calls leave one of each.
        statsSubscription?.terminate()
        popup?.dismiss()
        val contentView = LayoutInflater.from(anchor.context).inflate(R.layout.popup_reading_stats, null)
        // Each store update recomputes Props for this user and day and re-renders into the same
        // contentView.
        statsSubscription = store.connect(
            owner = owner,
            mapStateToProps = { state -> Props.create(state, userId, date) },
            render = { props, _ ->
                this.renderPopup(contentView, props)
            }
        )

        val popup = PopupWindow(contentView, WRAP_CONTENT, WRAP_CONTENT).apply {
            animationStyle = android.R.style.Animation_Dialog
            isClippingEnabled = false
            configureDismissible()
            elevation = anchor.resources.getDimension(R.dimen.popup_window_elevation)
            setOnDismissListener {
                onPopupDismissed(this)
            }
        }

        popup.showAtAnchor(anchor, anchor.resources.getDimensionPixelSize(R.dimen.reading_stats_popup_offset_x), anchor.resources.getDimensionPixelSize(R.dimen.reading_stats_popup_offset_y))

        this.popup = popup
    }

    /**
     * Ends the store subscription together with the popup. this.popup is cleared only if it still
     * refers to the dismissed window.
     */
    private fun onPopupDismissed(popup: PopupWindow) {
        statsSubscription?.terminate()
        statsSubscription = null
        if (this.popup == popup) {
            this.popup = null
        }
    }

    private fun renderPopup(contentView: View, props: Props) {
        bindStats(contentView, props)
    }

    private fun bindStats(contentView: View, props: Props) {
        val format = NumberFormat.getInstance()
        // Converts seconds to whole minutes with rounding. 90 s gives 1.5, which rounds to 2, and
        // 130 s gives 2.
        val readingTimeDuration = props.readingTimeSeconds?.let { readingTimeSeconds ->
            (readingTimeSeconds / 60).roundToInt()
        }
        contentView.findViewById<TextView>(R.id.readingTimeLabel).setTextWithFallback(
            readingTimeDuration?.let(format::format)
        )
        // The plural form is chosen by the minute count, or by 0 when there are no stats.
        contentView.findViewById<TextView>(R.id.reading_stats_popup_reading_time_metric_label).text =
            contentView.resources.getQuantityString(R.plurals.item_reading_stats_reading_time_label, readingTimeDuration ?: 0)

        val pageGoalProgressMetric = contentView.findViewById<CircularProgressView>(R.id.pageGoalProgress)
        // A missing, zero or negative goal, or a missing page count, gives an empty ring. Below
        // the goal the fraction is scaled by 0.97: 10 of 20 pages gives 0.485 and 19 of 20 gives
        // 0.9215. So only reaching the goal gives 1 with the achieved indicator.
        val progress = if (props.pageGoal == null || props.pageGoal <= 0 || props.pageReadCount == null) {
            0f
        } else {
            if (props.pageReadCount < props.pageGoal) {
                // Stays short of a full circle until the goal is reached
                val partialProgress = props.pageReadCount * 0.97f / props.pageGoal
                pageGoalProgressMetric.setIndicatorResource(R.drawable.progress_indicator_value_not_achieved)
                partialProgress
            } else {
                pageGoalProgressMetric.setIndicatorResource(R.drawable.progress_indicator_value_achieved)
                1f
            }
        }

        pageGoalProgressMetric.animateTo(progress, duration = 200L)

        contentView.findViewById<TextView>(R.id.pageCounterLabel).setTextWithFallback(
            props.pageReadCount?.let { pageReadCount ->
                format.format(pageReadCount)
            }
        )
        // Prefers the goal phrasing: a goal of 30 picks the plural for 30 and formats 30 into it.
        // With no goal it falls back to the plain pages label chosen by the read count, and passes
        // null when both are missing.
        contentView.findViewById<TextView>(R.id.pageGoalLabel).setTextWithFallback(
            props.pageGoal?.let { pageGoal ->
                contentView.resources.getQuantityString(R.plurals.reading_stats_pages_read_label_goal_format, pageGoal, pageGoal)
            } ?: props.pageReadCount?.let { pageReadCount ->
                contentView.resources.getQuantityString(R.plurals.reading_stats_pages_read_label, pageReadCount)
            }
        )
        setCounterText(
            contentView.findViewById<TextView>(R.id.annotationCountLabel),
            props.annotationCount
        )
        setCounterText(
            contentView.findViewById<TextView>(R.id.highlightCountLabel),
            props.highlightCount
        )
        setCounterText(
            contentView.findViewById<TextView>(R.id.reactionCountLabel),
            props.reactionCount
        )
        // Follows the same cases as the progress ring. There is no text without a usable goal and
        // count. Below the goal the message depends on whether date is today. At or above the goal
        // it tells exactly reaching the goal apart from passing it.
        contentView.findViewById<GarviraTextView>(R.id.reading_stats_popup_funny_text).setText(
            when {
                props.pageGoal == null || props.pageGoal <= 0 || props.pageReadCount == null -> null
                props.pageReadCount < props.pageGoal ->
                    contentView.resources.getString(
                        if (DateUtils.isToday(date.timeInMillis)) {
                            R.string.reading_stats_motivator_pages_read_goal_not_achieved
                        } else {
                            R.string.reading_stats_motivator_pages_read_goal_not_achieved_yesterday
                        }
                    )
                else ->
                    contentView.resources.getString(
                        if (props.pageReadCount == props.pageGoal) {
                            R.string.reading_stats_motivator_pages_read_goal_exactly_achieved
                        } else {
                            R.string.reading_stats_motivator_pages_read_goal_achieved
                        }
                    )
            }
        )
    }

    /**
     * Totals for one day. Every field except pageGoal is null when the user has no stats for that
     * day's range.
     */
    private data class Props(
        val pageGoal: Int?,
        val readingTimeSeconds: Double?,
        val pageReadCount: Int?,
        val annotationCount: Int?,
        val highlightCount: Int?,
        val reactionCount: Int?
    ) {
        companion object ReadingStatsPropsFactory {
            fun create(state: AppState, userId: String, date: Calendar): Props {
                val statistics = state.users.statistics[userId]
                // The range key is built with date as both its start and its end.
                val rangeStats = statistics?.readingStatistics?.get(ReadingStatistics.getRangeKey(date, date))
                val user = state.users.objects[userId]
                // The goal comes from the user object, so it can be present even when the day has
                // no stats.
                val pageGoal = user?.readingObjectives?.pageCount
                // Each total sums over the day's reading entries. A missing range gives null,
                // while an empty list gives 0, or 0.0 for time.
                val readingTimeSeconds = rangeStats?.reading?.sumOf { it.readingTimeSeconds }
                val pageReadCount = rangeStats?.reading?.sumOf { it.pagesRead }
                val annotationCount = rangeStats?.reading?.sumOf { it.annotations }
                val highlightCount = rangeStats?.reading?.sumOf { it.highlights }
                val reactionCount = rangeStats?.reading?.sumOf { it.reactions }
                return Props(
                    pageGoal = pageGoal,
                    readingTimeSeconds = readingTimeSeconds,
                    pageReadCount = pageReadCount,
                    annotationCount = annotationCount,
                    highlightCount = highlightCount,
                    reactionCount = reactionCount
                )
            }
        }
    }
}
