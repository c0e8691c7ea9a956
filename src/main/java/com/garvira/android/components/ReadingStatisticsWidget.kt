/*
 * Turns one user's reading statistics for today into a daily page-goal card. mapStateToProps reads
 * the auth, user, statistics and offline slices of AppState and sums today's reading entries into
 * ReadingSummaryProps. render consumes those props on every bind. It sets the card and edit-button
 * click handlers, then shows either a progress counter with counts or a not-started panel with an
 * animation. unbind removes the click listeners that render installs before handing the view back
 * to the superclass.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.garvira.android.R
import com.garvira.android.extensions.getSupportFragmentManager
import com.garvira.android.features.reactions.ReadmojiLibrary
import com.garvira.android.features.user.fragments.PageCountObjectiveSelectorFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.CircularProgressView
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreEpoxyModel
import app.formatting.getRichText
import app.auth.RichTextSpanProvider
import java.text.NumberFormat
import kotlin.math.roundToInt

class ReadingStatisticsWidget(
    owner: LifecycleOwner,
    private val userId: String,
    private val onWidgetClicked: ((Context) -> Unit)? = null
) : StoreEpoxyModel<ReadingSummaryProps>(owner, R.layout.view_reading_statistics_widget) {
    /**
     * Builds the model id from a fixed prefix plus userId, so widgets for different users get
     * different ids.
     */
    init { id("ReadingStatisticsWidget", userId) }

    /**
     * Clears exactly the three listeners render may set: the card itself and both edit buttons.
     */
    override fun unbind(view: View) {
        view.setOnClickListener(null)
        view.findViewById<ImageButton>(R.id.edit_objective_icon).setOnClickListener(null)
        view.findViewById<ImageButton>(R.id.daily_goal_calendar).setOnClickListener(null)
        super.unbind(view)
    }

    override fun mapStateToProps(state: AppState): ReadingSummaryProps {
        // Only the entry stored under today's key is read. A missing user, statistics object or
        // day leaves todayStats null, which makes every summed field below null rather than 0.
        val todayStats = state.users.statistics[userId]?.readingStatistics?.get(ReadingStatistics.getTodayKey())
        return ReadingSummaryProps(
            isCurrentUser = userId == state.auth.id,
            isTeacher = state.users.objects[userId]?.accountType == AccountType.TEACHER,
            readingObjectives = state.users.objects[userId]?.readingObjectives,
            readingTimeMinutes = todayStats?.reading?.sumOf { (it.readingTimeSeconds / 60.0) }?.roundToInt(),
            pagesRead = todayStats?.reading?.sumOf { it.pagesRead },
            annotationCount = todayStats?.reading?.sumOf { it.annotations },
            highlightCount = todayStats?.reading?.sumOf { it.highlights },
            reactionCount = todayStats?.reading?.sumOf { it.reactions },
            isOffline = state.ui.isOffline
        )
    }

    override fun render(props: ReadingSummaryProps, previousProps: ReadingSummaryProps?, view: View) {
        // Both cases are handled on every render because the view may still carry a listener from
        // an earlier bind.
        if (onWidgetClicked != null) {
            view.setOnClickListener { onWidgetClicked.invoke(it.context) }
        } else {
            view.setOnClickListener(null)
            view.setClickable(false)
        }

        val pageCount = props.readingObjectives?.pageCount

        val edit = view.findViewById<ImageButton>(R.id.edit_objective_icon)
        val editCall = view.findViewById<ImageButton>(R.id.daily_goal_calendar)
        val editClickListener = View.OnClickListener {
            PageCountObjectiveSelectorFragment.newInstance("Card").show(view.context.getSupportFragmentManager(), null)
        }

        // The edit icon and the calendar button open the same page-count selector, and only on the
        // viewer's own card. For any other user both are hidden and their listeners removed.
        arrayListOf(edit, editCall).forEach {
            if (props.isCurrentUser) {
                it.setOnClickListener(editClickListener)
                it.visibility = View.VISIBLE
            } else {
                it.setOnClickListener(null)
                it.visibility = View.GONE
            }
        }

        // The counter panel needs a known page objective and a positive pagesRead. A null or zero
        // pagesRead, or a null objective, falls to the not-started panel instead.
        if(props.pagesRead != null && pageCount != null && props.pagesRead > 0) {
            // With pageCount 10: reading 10 pages gives 1.0, 15 pages gives 15 / 10 = 1.5, and 5
            // pages gives 5 * 0.97 / 10 = 0.485. Each branch also picks the counter background and
            // the comment string.
            val ratio = when {
                props.pagesRead == pageCount -> {
                    view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).setBackgroundResource(R.drawable.bg_mint_gradient_54dp)
                    view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).visibility = View.VISIBLE
                    view.findViewById<ConstraintLayout>(R.id.dailyGoalInfos).visibility = View.GONE
                    view.findViewById<GarviraTextView>(R.id.comment_text).text = view.resources.getString(if (props.isTeacher) R.string.daily_objectives_complete_teacher else R.string.daily_objectives_complete_student)
                    1.0F
                }
                props.pagesRead > pageCount -> {
                    view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).setBackgroundResource(R.drawable.bg_mint_gradient_54dp)
                    view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).visibility = View.VISIBLE
                    view.findViewById<ConstraintLayout>(R.id.dailyGoalInfos).visibility = View.GONE
                    view.findViewById<GarviraTextView>(R.id.comment_text).text = view.resources.getString(R.string.daily_objectives_surpasse_text)
                    props.pagesRead / pageCount.toFloat()
                }
                else -> {
                    view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).visibility = View.VISIBLE
                    view.findViewById<ConstraintLayout>(R.id.dailyGoalInfos).visibility = View.GONE
                    view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).setBackgroundResource(R.drawable.bg_slate_gradient_54dp)
                    view.findViewById<GarviraTextView>(R.id.comment_text).text = view.resources.getString(R.string.daily_objectives_in_progress_text)
                    (props.pagesRead * 0.97f) / pageCount.toFloat() // Keeps the ring slightly short of full while the goal is not reached
                }
            }

            val progress = view.findViewById<CircularProgressView>(R.id.pageGoalProgress)
            // The ring is moved to the computed ratio over 150 ms, including ratios above 1 when
            // the goal is surpassed.
            progress.animateTo(ratio, duration = 150)


            // A null minute total shows "-", while the plural label beside it then uses 0 as its
            // quantity.
            view.findViewById<TextView>(R.id.reading_time_count).text = props.readingTimeMinutes?.let { NumberFormat.getInstance().format(it) } ?: "-"
            view.findViewById<TextView>(R.id.reading_time_label).text = view.resources.getQuantityString(R.plurals.time_reading_label, props.readingTimeMinutes ?: 0)

            view.findViewById<TextView>(R.id.reading_count).text = NumberFormat.getInstance().format(props.pagesRead)
            // pageCount serves both as the plural quantity and as the format argument, so a goal
            // of 1 picks the singular form.
            view.findViewById<TextView>(R.id.reading_count_goal).text = view.resources.getQuantityString(R.plurals.reading_count_label, pageCount, pageCount)

            bindCountLabel(view.findViewById(R.id.annotationCountLabel), props.annotationCount)
            bindCountLabel(view.findViewById(R.id.highlightCountLabel), props.highlightCount)
            bindCountLabel(view.findViewById(R.id.reactionCountLabel), props.reactionCount)
        } else {
            view.findViewById<ConstraintLayout>(R.id.dailyGoalCounter).visibility = View.GONE
            view.findViewById<ConstraintLayout>(R.id.dailyGoalInfos).visibility = View.VISIBLE
            view.findViewById<ConstraintLayout>(R.id.dailyGoalInfos).setBackgroundResource(R.drawable.bg_ash_gradient_54dp)
            // In this branch pageCount may still be null; it is then passed as 0 for the format
            // argument.
            view.findViewById<GarviraTextView>(R.id.daily_goal_text).text = view.context.getRichText(if (props.isTeacher) R.string.daily_objectives_not_started_teacher else R.string.daily_objectives_not_started_student, RichTextSpanProvider(view.context), pageCount ?: 0)
            // The reaction is looked up by a fixed code, and the safe call hands a null asset path
            // to setAnimation when the library returns no match.
            val reactionName = ReadmojiLibrary.getReadmojiByCode("\udbc0\udc01")
            view.findViewById<LottieAnimationView>(R.id.sent_reaction_animation).setAnimation(reactionName?.assetPath)
        }
    }

    /** Shows a count of today's activity, or "-" when there is none yet. */
    private fun bindCountLabel(label: TextView, count: Int?) {
        // Only null gives "-". A count of 0 is formatted as "0", and the default-locale
        // NumberFormat may add grouping separators, for example 1234 shown as "1,234".
        label.text = count?.let { NumberFormat.getInstance().format(it) } ?: "-"
    }
}
