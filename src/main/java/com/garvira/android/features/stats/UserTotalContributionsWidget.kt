/*
 * Shows a user's all-time reading statistics as a grid of StatsView counters. mapStateToProps
 * reads the "all-time" statistics entry and the user object from AppState and sums per-item
 * reading figures into nullable totals, where null means the source data was absent. bind attaches
 * click listeners that depend only on userId. render pushes each total into its view and sets the
 * new books listener, whose target depends on whether the user is the signed-in one.
 */
package com.garvira.android.features.stats

import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.StatsView
import java.text.NumberFormat
import kotlin.math.floor
import app.resources.LayoutIds
import app.resources.PluralIds
import app.resources.StringIds
import app.resources.ViewIds

class UserTotalContributionsWidget(
    owner: LifecycleOwner,
    private val userId: String
) : StoreEpoxyModel<UserTotalContributionsWidget.Props>(owner, LayoutIds.stats_user_total_contributions_widget) {

    init {
        // The model id pairs a fixed name with userId, so each user's widget gets its own id.
        id("UserTotalContributionsWidget", userId)
    }

    /**
     * Every count is nullable; null means the statistics entry or the user was not in state.
     */
    data class Props(
        val isCurrentUser: Boolean,
        val daysOnGarvira: Int?,
        val pagesReadCount: Int?,
        val booksReadCount: Int?,
        val readingTimeMinutes: Int?,
        val annotationsCount: Int?,
        val reactionsCount: Int?,
        val colorHighlightsCount: Int?,
        val newBooksCount: Int?,
        val libraryVisitsCount: Int?,
        val bookReviewsCount: Int?
    )

    override fun mapStateToProps(state: AppState): Props {
        // Reading statistics
        val readingStatistics = state.users.statistics[userId]?.readingStatistics?.get("all-time")

        // User
        val isCurrentUser = userId == state.auth.id
        val user = state.users.objects[userId]
        /**
         * Stays null when the user is not in state.objects.
         */
        val daysOnGarvira = user?.daysOnGarvira()?.toInt()

        // Reading
        val pagesReadCount = readingStatistics?.reading?.map { it.pagesRead }?.sum()
        val booksReadCount = readingStatistics?.startedForms
        /**
         * Converts summed seconds to whole minutes through milliseconds, rounding down: 150
         * seconds becomes 150000 ms, divided by 60000 and floored to 2.
         */
        val readingTimeMinutes =
            readingStatistics?.reading?.map { it.readingTimeSeconds }?.sum()?.let { floor(it * 1000L / (60L * 1000L)).toInt() }

        // Interactions
        val annotationsCount = readingStatistics?.reading?.map { it.annotations }?.sum()
        val reactionsCount = readingStatistics?.reading?.map { it.reactions }?.sum()
        val colorHighlightsCount = readingStatistics?.reading?.map { it.highlights }?.sum()

        // Library
        val newBooksCount = readingStatistics?.collectedForms
        val libraryVisitsCount = readingStatistics?.bookstoreVisits
        val bookReviewsCount = readingStatistics?.reviews

        return Props(
            isCurrentUser,
            daysOnGarvira,
            pagesReadCount,
            booksReadCount,
            readingTimeMinutes,
            annotationsCount,
            reactionsCount,
            colorHighlightsCount,
            newBooksCount,
            libraryVisitsCount,
            bookReviewsCount
        )
    }

    override fun bind(view: View) {
        super.bind(view)

        // These listeners do not depend on props. The new books listener is set in render
        // because its target depends on isCurrentUser.
        view.findViewById<StatsView>(ViewIds.annotations).setOnClickListener {
            view.context.openUser(userId, UserFragment.UserTab.HIGHLIGHTS)
        }
        view.findViewById<StatsView>(ViewIds.reactions).setOnClickListener {
            view.context.openUser(userId, UserFragment.UserTab.HIGHLIGHTS)
        }
        view.findViewById<StatsView>(ViewIds.color_hightlights).setOnClickListener {
            view.context.openUser(userId, UserFragment.UserTab.HIGHLIGHTS)
        }
        // Bookstore visits lead to the explore home tab rather than to a user tab.
        view.findViewById<StatsView>(ViewIds.bookstore_visits).setOnClickListener {
            view.context.navigateToHomeTab(HomeTab.EXPLORE)
        }
        view.findViewById<StatsView>(ViewIds.reviews_created).setOnClickListener {
            view.context.openUser(userId, UserFragment.UserTab.REVIEWS)
        }
    }

    override fun render(props: Props, previousProps: Props?, view: View) {
        view.findViewById<StatsView>(ViewIds.annotations).setCounter(props.annotationsCount)
        view.findViewById<StatsView>(ViewIds.reactions).setCounter(props.reactionsCount)
        view.findViewById<StatsView>(ViewIds.color_hightlights).setCounter(props.colorHighlightsCount)

        view.findViewById<StatsView>(ViewIds.time_on_garvira).setCounter(props.daysOnGarvira)
        // The label at onGarviraLabel is visible only when daysOnGarvira is known.
        view.findViewById<TextView>(ViewIds.onGarviraLabel).isVisible = props.daysOnGarvira != null

        view.findViewById<StatsView>(ViewIds.pages_read).setCounter(props.pagesReadCount)
        // setTextOrHide gets null when booksReadCount is null; otherwise the plural string is
        // chosen and formatted with the count, e.g. 3 books.
        view.findViewById<TextView>(ViewIds.inNBooksLabel).setTextOrHide(
            props.booksReadCount?.let {
                view.resources.getQuantityString(PluralIds.in_n_books, it, it)
            }
        )

        // Reading time is bound through StatsView.Data instead of setCounter, so the counter shows
        // an hours string.
        view.findViewById<StatsView>(ViewIds.reading).bind(
            StatsView.Data(
                counterText = props.readingTimeMinutes?.let {
                    // Minutes become hours by way of milliseconds with Long division: 150 minutes
                    // gives 9000000 / 3600000 = 2, so partial hours are dropped.
                    view.resources.getString(StringIds.reading_time_hours, NumberFormat.getInstance().format(it.times(60L * 1000L).div(60L * 60L * 1000L)))
                }
            )
        )

        // The day count is shown again as a plural string, with null passed through when unknown.
        view.findViewById<TextView>(ViewIds.inNDaysLabel).setTextOrHide(
            props.daysOnGarvira?.let {
                view.resources.getQuantityString(PluralIds.in_n_days, it, it)
            }
        )

        view.findViewById<StatsView>(ViewIds.new_books).setCounter(props.newBooksCount)
        // Set on each render rather than in bind, so the listener captures the current
        // props.isCurrentUser.
        view.findViewById<StatsView>(ViewIds.new_books).setOnClickListener {
            // The signed-in user's own widget goes to the My Books home tab; another user's opens
            // their books tab.
            if (props.isCurrentUser) {
                view.context.navigateToHomeTab(HomeTab.MY_BOOKS)
            } else {
                view.context.openUser(userId, UserFragment.UserTab.BOOKS)
            }
        }

        view.findViewById<StatsView>(ViewIds.bookstore_visits).setCounter(props.libraryVisitsCount)

        // Like bookstore visits, the reviews counter keeps the click listener set in bind.
        view.findViewById<StatsView>(ViewIds.reviews_created).setCounter(props.bookReviewsCount)
    }
}
