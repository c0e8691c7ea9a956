/*
 * Turns one user's reading statistics from the app state into a profile widget with four sections:
 * a category pie chart with its legend and top-category figure, three book counters with "today"
 * pills, a horizontal list of favorite authors, and a 24-hour reading-habits bar chart. Data flows
 * from mapStateToProps, which reads state.users.statistics[userId] into Props, to render, which
 * passes those props to one bind method per section. Chart styling is set once in onViewInflated,
 * so the bind methods only supply data. A null Props field means the data is still loading and
 * shows a progress bar, while an empty list or map hides that section or shows it empty. The
 * favorite-authors controller is the only mutable state, and it is dropped on every bind and
 * unbind.
 */
package com.garvira.android.features.stats

import android.content.res.Resources
import android.graphics.Color
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.helper.widget.Flow
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import authors.FavoriteAuthorItem
import authors.FavoriteAuthorItemModel
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.PieChart
import com.garvira.android.R
import com.garvira.android.extensions.clearTime
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.fadeAlpha
import com.garvira.android.extensions.getDimensionDp
import com.garvira.android.extensions.navigateToHomeTab
import com.garvira.android.extensions.openUserShelf
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.setStartDrawable
import com.garvira.android.extensions.tintDrawable
import com.garvira.android.features.user.fragments.UserFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.HomeTab
import com.garvira.android.models.Author
import com.garvira.android.models.ReadingCategoryPreferences
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.Shelf
import com.garvira.android.ui.RoundedBarRenderer
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.StatsView
import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.NumberFormat
import java.util.GregorianCalendar
import kotlin.math.roundToInt

/**
 * Epoxy model keyed by userId whose Props come from AppState through mapStateToProps and are drawn
 * into R.layout.f_user_reading_prefs_widget by render.
 */
class UserReadingPrefsWidget(
    owner: LifecycleOwner,
    private val userId: String
) : StoreEpoxyModel<UserReadingPrefsWidget.Props>(owner, R.layout.f_user_reading_prefs_widget) {
    /**
     * Every nullable field is null until statistics for userId exist in the state.
     * favoriteBookCategories is sorted by pages read, highest first, and readingHabitsData maps an
     * hour of the day to that hour's share of all pages read.
     */
    data class Props(
        val isCurrentUser: Boolean,
        val favoriteBookCategories: List<Pair<ReadingCategoryPreferences.Category, Int>>?,
        val totalCollectedBooksCount: Int?,
        val todayCollectedBooksCount: Int?,
        val totalOpenBooksCount: Int?,
        val todayOpenBooksCount: Int?,
        val totalReadBooksCount: Int?,
        val todayReadBooksCount: Int?,
        val favoriteAuthors: List<Pair<Author?, Int>>?,
        val readingHabitsData: Map<Int, Float>?
    )

    /**
     * Pie slices and legend dots both take colors from this list by entry index modulo its size,
     * so an eleventh category reuses the first color.
     */
    private val categoryColors = listOf(
        R.color.category_chart_color_1,
        R.color.category_chart_color_2,
        R.color.category_chart_color_3,
        R.color.category_chart_color_4,
        R.color.category_chart_color_5,
        R.color.category_chart_color_6,
        R.color.category_chart_color_7,
        R.color.category_chart_color_8,
        R.color.category_chart_color_9,
        R.color.category_chart_color_10
    )

    /**
     * Controller whose adapter is attached to the authors RecyclerView. It is replaced only when
     * the author list changes and nulled together with that adapter in clearFavoriteAuthors.
     */
    private var favoriteAuthorsController: FavoriteAuthorsEpoxyController? = null

    init {
        // Including userId in the id keeps widgets for different users apart as separate Epoxy
        // models.
        id("UserReadingPrefsWidget", userId)
    }

    override fun bind(view: View) {
        // Detaches any authors adapter left on a recycled view before the base binding runs, so a
        // stale list from an earlier user is never shown.
        clearFavoriteAuthors(view)
        super.bind(view)
    }

    override fun onViewInflated(view: View) {
        super.onViewInflated(view)
        // Configured once per inflation: there is no built-in legend or slice labels because
        // bindBookCategoriesLegend builds its own legend, and the 85% transparent hole draws the
        // chart as a thin ring.
        val bookCategoryPersonalPrefsChart = view.findViewById<PieChart>(R.id.book_category_personal_prefs_chart)
        bookCategoryPersonalPrefsChart.apply {
            setDescription(null)
            legend.setEnabled(false)
            setTouchEnabled(false)
            setDrawEntryLabels(false)
            setTransparentCircleAlpha(0)
            setHoleRadius(85f)
            setHoleColor(Color.TRANSPARENT)
        }

        // The open and read counters always go to fixed shelves, so their listeners are set here;
        // the collected counter's target depends on props and is set in bindStatsCounts instead.
        view.findViewById<StatsView>(R.id.books_counts_open_books).setOnClickListener { openLastReadShelf(view) }

        view.findViewById<StatsView>(R.id.books_counts_read_books).setOnClickListener { openFinishedShelf(view) }

        // Bars hang off the right axis, which shows percentages, while the left axis is hidden; x
        // values are hours labelled by HourAxisFormatter, and bars get corners rounded by 4dp.
        val readingHabitsChart = view.findViewById<BarChart>(R.id.reading_habits_chart)
        readingHabitsChart.apply {
            setDescription(null)
            legend.setEnabled(false)
            setExtraBottomOffset(8f)
            setTouchEnabled(false)
            xAxis.apply {
                setEnabled(true)
                setTypeface(ResourcesCompat.getFont(view.context, R.font.noto_sans_ui_regular))
                setTextSize(view.resources.getDimensionDp(R.dimen.t_lower_b2_dp))
                setTextColor(ContextCompat.getColor(view.context, R.color.t_medium_emphasis))
                setPosition(XAxis.XAxisPosition.BOTTOM)
                setDrawAxisLine(false)
                setGridColor(ContextCompat.getColor(view.context, R.color.d_medium_emphasis))
                setGridLineWidth(1f)
                setValueFormatter(HourAxisFormatter(view.resources))
            }
            axisLeft.setEnabled(false)
            axisRight.apply {
                setEnabled(true)
                setTypeface(ResourcesCompat.getFont(view.context, R.font.noto_sans_ui_regular))
                setTextSize(view.resources.getDimensionDp(R.dimen.t_lower_b2_dp))
                setTextColor(ContextCompat.getColor(view.context, R.color.t_medium_emphasis))
                setDrawAxisLine(false)
                setGridColor(ContextCompat.getColor(view.context, R.color.d_medium_emphasis))
                setGridLineWidth(1f)
                setValueFormatter(PercentAxisFormatter())
            }
            setRenderer(
                RoundedBarRenderer(
                    readingHabitsChart,
                    animator,
                    viewPortHandler,
                    view.context.dpToPx(4f)
                )
            )
        }

        // Favorite authors scroll horizontally; the adapter is attached later in
        // bindFavoriteAuthors.
        view.findViewById<RecyclerView>(R.id.recycler_view_favorite_authors).let {
            it.layoutManager = UnpredictiveLinearLayoutManager(
                view.context,
                LinearLayoutManager.HORIZONTAL
            )
        }
    }

    override fun unbind(view: View) {
        clearFavoriteAuthors(view)
        super.unbind(view)
    }

    /**
     * Every lookup goes through state.users.statistics[userId], so each derived value is null when
     * that user has no statistics entry yet, which keeps the sections in their loading state.
     */
    override fun mapStateToProps(state: AppState): Props {
        // UNKNOWN is dropped because it has no name resource, and sorting highest first makes
        // index 0 the top category that bindTopBookCategoryStat relies on.
        val favoriteBookCategories = state.users.statistics[userId]
            ?.readingPreferencesCategory
            ?.filter { it.category != ReadingCategoryPreferences.Category.UNKNOWN }
            ?.sortedWith(PagesReadComparator())
            ?.map { it.category to it.pagesRead }

        // Lifetime totals stored under the "all-time" range key.
        val bookCountsStats = state.users.statistics[userId]?.readingStatistics?.get("all-time")

        // Today's date with the time cleared is passed as both range ends, giving the key for
        // today's single-day statistics.
        val bookCountsStatsToday = GregorianCalendar().also {
            it.clearTime()
        }.let { now ->
            state.users.statistics[userId]?.readingStatistics?.get(ReadingStatistics.getRangeKey(now, now))
        }

        // An author missing from state.authors yields a null Author, but its pagesRead is still
        // kept in the pair.
        val favoriteAuthors = state.users.statistics[userId]?.allTimeAuthorsStats?.map { state.authors.authors[it.id] to it.pagesRead }

        // Sum of pages over all hours, or null with no statistics; it is the denominator for each
        // hour's share below.
        val totalReadingHabitsCount = state.users.statistics[userId]?.readingHoursPreferences?.fold(0) { sum, pref -> sum + pref.pagesRead }

        // Arguments are positional and must follow the Props field order: the all-time and today
        // values for collected, started and finished forms.
        return Props(
            userId == state.auth.id,
            favoriteBookCategories,
            bookCountsStats?.collectedForms,
            bookCountsStatsToday?.collectedForms,
            bookCountsStats?.startedForms,
            bookCountsStatsToday?.startedForms,
            bookCountsStats?.finishedForms,
            bookCountsStatsToday?.finishedForms,
            favoriteAuthors,
            totalReadingHabitsCount
                ?.let { totalReadingHabitsCount ->
                    if (totalReadingHabitsCount > 0) {
                        (state.users.statistics[userId]?.readingHoursPreferences ?: emptyList())
                            .map {
                                // Each hour gets its fraction of all pages: with 120 pages in
                                // total, 30 pages at hour 21 gives 21 to 0.25. If an hour appears
                                // twice, associate keeps the last one.
                                it.hour to it.pagesRead.toFloat() / totalReadingHabitsCount
                            }
                            .associate { it }
                    } else {
                        // A zero total gives an empty map rather than null, so the habits chart
                        // leaves its loading state and draws empty bars on the fixed axis range.
                        emptyMap()
                    }
                }
        )
    }

    /**
     * UNKNOWN maps to 0, which is not a valid string resource; mapStateToProps filters that
     * category out before any name is looked up.
     */
    @StringRes
    private fun getCategoryNameResId(category: ReadingCategoryPreferences.Category): Int {
        return when (category) {
            ReadingCategoryPreferences.Category.ARTS -> R.string.arts_category_name
            ReadingCategoryPreferences.Category.CHILDREN_TEENS -> R.string.children_teens_category_name
            ReadingCategoryPreferences.Category.CURRENT_ISSUES -> R.string.current_issues_category_name
            ReadingCategoryPreferences.Category.HISTORY -> R.string.history_category_name
            ReadingCategoryPreferences.Category.HUMANITIES -> R.string.humanities_category_name
            ReadingCategoryPreferences.Category.LITERATURE -> R.string.literature_category_name
            ReadingCategoryPreferences.Category.MONEY -> R.string.money_category_name
            ReadingCategoryPreferences.Category.NATURE -> R.string.nature_category_name
            ReadingCategoryPreferences.Category.PERSONAL_DEVELOPMENT -> R.string.personal_development_category_name
            ReadingCategoryPreferences.Category.SCIENCE -> R.string.science_category_name
            ReadingCategoryPreferences.Category.UNKNOWN -> 0
        }
    }

    /**
     * Each bind method works on its own views, so the call order only sets which section updates
     * first.
     */
    override fun render(
        props: Props,
        oldProps: Props?,
        view: View
    ) {
        bindBookCategories(props, view)
        bindStatsCounts(props, view)
        bindFavoriteAuthors(props, oldProps, view)
        bindReadingHabits(props, view)
    }

    private fun bindBookCategories(
        props: Props,
        view: View
    ) {
        // Null categories mean loading: a single grey full slice fills the ring, the top stat and
        // legend are cleared using empty data sets, and the progress bar shows.
        val chart = view.findViewById<PieChart>(R.id.book_category_personal_prefs_chart)
        val favoriteBookCategories = props.favoriteBookCategories

        if (favoriteBookCategories == null) {
            val emptyCategoryStatDataSet = PieDataSet(listOf(PieEntry(1f)), null)
                .apply {
                    setColors(listOf(ContextCompat.getColor(view.context, R.color.d_disabled_low_emphasis)))
                    setDrawValues(false)
                }
            chart.setData(PieData(emptyCategoryStatDataSet))

            // An empty data set makes bindTopBookCategoryStat hide the stat and
            // bindBookCategoriesLegend remove every legend item.
            bindTopBookCategoryStat(PieDataSet(emptyList(), null), view)
            bindBookCategoriesLegend(PieDataSet(emptyList(), null), view)
            view.findViewById<ProgressBar>(R.id.book_category_personal_prefs_progress).visibility = View.VISIBLE
            return
        }

        // From here on the data has loaded, so the spinner is hidden both when the chart group is
        // hidden and when it is shown.
        view.findViewById<ProgressBar>(R.id.book_category_personal_prefs_progress).visibility = View.GONE

        // An empty list means statistics exist but have no categories, so the whole chart group is
        // hidden. The legend and top stat are left as they were; the group covers them only if the
        // layout includes them.
        if (favoriteBookCategories.isEmpty()) {
            view.findViewById<Group>(R.id.book_category_personal_prefs_chart_group).isVisible = false

            return
        }

        view.findViewById<Group>(R.id.book_category_personal_prefs_chart_group).isVisible = true

        // One slice per category in the sorted order, valued by pages read and labelled with the
        // localized category name that the legend and top stat reuse.
        val chartData = favoriteBookCategories
            .map { pagesStat ->
                PieEntry(
                    pagesStat.second.toFloat(),
                    view.context.getString(getCategoryNameResId(pagesStat.first))
                )
            }
        val chartDataSet = PieDataSet(chartData, null).apply {
            setColors(categoryColors.map { ContextCompat.getColor(view.context, it) })
            setDrawValues(false)
        }
        chart.apply {
            setData(PieData(chartDataSet))
            // Both axes animate over 400 ms; the SmoothInterpolator on the X side gives an
            // accelerate-then-decelerate sweep.
            animateXY(400, 400, SmoothInterpolator(), Easing.Linear)
            invalidate()
        }

        // The top stat and legend read the same data set, so their labels and colors match the
        // slices.
        bindTopBookCategoryStat(chartDataSet, view)
        bindBookCategoriesLegend(chartDataSet, view)
    }

    private fun bindBookCategoriesLegend(
        chartDataSet: PieDataSet,
        view: View
    ) {
        // The Flow's current referenced ids are the items added by the previous call; removing
        // them first stops the legend from piling up across renders.
        view.findViewById<Flow>(R.id.book_category_personal_prefs_legend_flow)
            .referencedIds
            .forEach {
                view.findViewById<ConstraintLayout>(R.id.book_category_personal_prefs_legend)
                    .findViewById<View>(it)
                    ?.let(view.findViewById<ConstraintLayout>(R.id.book_category_personal_prefs_legend)::removeView)
            }

        val inflater = LayoutInflater.from(view.context)
        val legendItemViewIds = mutableListOf<Int>()

        repeat(chartDataSet.entryCount) {
            (inflater.inflate(
                R.layout.f_reading_prefs_category_legend_item,
                view.findViewById<ConstraintLayout>(R.id.book_category_personal_prefs_legend),
                false
            ) as TextView).apply {
                // Flow refers to views by id, so each inflated item needs a unique generated id.
                id = View.generateViewId()
                text = chartDataSet.getEntryForIndex(it).label
                setStartDrawable(
                    AppCompatResources.getDrawable(
                        view.context,
                        R.drawable.s_circle_black_24dp
                    )
                        ?.tintDrawable(
                            chartDataSet.colors.run {
                                // Uses the same index-modulo-size rule as the slice colors: with
                                // ten colors, entry 12 takes color index 2.
                                this[it % this.size]
                            }
                        )
                )
            }
                .also(view.findViewById<ConstraintLayout>(R.id.book_category_personal_prefs_legend)::addView)
                .also { legendItemViewIds.add(it.id) }
        }

        // Assigning the new ids lets the Flow lay out the fresh legend items in entry order.
        view.findViewById<Flow>(R.id.book_category_personal_prefs_legend_flow).setReferencedIds(legendItemViewIds.toIntArray())
    }

    private fun bindReadingHabits(props: Props, view: View) {
        val chart = view.findViewById<BarChart>(R.id.reading_habits_chart)

        // Clears any fixed range from an earlier render so the axis can fit new data; the fixed
        // range is applied again below only when all values are zero.
        chart.axisRight.resetAxisMaximum()
        chart.axisRight.resetAxisMinimum()

        // A zero for every hour makes sure the chart always has 24 bar slots.
        val fullHabitsData = (0..23).associateWith { 0f }

        // Hours outside 0..23 are dropped, and plus lets real values replace the zero defaults, so
        // an hour missing from the data stays at 0. Null data falls back to all zeros.
        val dataSet = props
            .readingHabitsData
            ?.filterKeys { hour ->
                hour in 0..23
            }
            ?.let { presentHabitsData ->
                fullHabitsData.plus(presentHabitsData)
            } ?: fullHabitsData

        val barsDataBarSet = BarDataSet(
            dataSet.map { (hour, previewPercent) ->
                BarEntry(
                    hour.toFloat(),
                    previewPercent
                )
            },
            null
        ).apply {
            setColor(ContextCompat.getColor(view.context, R.color.books_teal_50))
            setDrawValues(false)
            setAxisDependency(YAxis.AxisDependency.RIGHT)
        }
        // Transparent bar at zero so the chart keeps its baseline
        val anchorBarDataSet = BarDataSet(listOf(BarEntry(0f, 0f)), null).apply {
            setColor(ContextCompat.getColor(view.context, android.R.color.transparent))
            setDrawValues(false)
            setAxisDependency(YAxis.AxisDependency.RIGHT)
        }
        val chartData = BarData(listOf(barsDataBarSet, anchorBarDataSet)).apply {
            // Bar width is in x units, and each hour is one unit apart, so bars fill about 55% of
            // each hour slot.
            setBarWidth(.555f)
        }
        chart.apply {
            setData(chartData)
            invalidate()
        }

        // Without any reading data the right axis gets a fixed range
        if (props.readingHabitsData?.values?.all { it == 0f } ?: true) {
            // Values are fractions, so the range 0 to 1.01 spans the full 0%–100% that
            // PercentAxisFormatter labels, instead of an axis fitted around all-zero bars.
            chart.axisRight.setAxisMinimum(0f)
            chart.axisRight.setAxisMaximum(1.01f)
        }

        // Null habits data means loading: the chart is dimmed to half opacity with a spinner over
        // it; an empty map counts as loaded.
        if (props.readingHabitsData != null) {
            view.findViewById<BarChart>(R.id.reading_habits_chart).alpha = 1f
            view.findViewById<ProgressBar>(R.id.reading_habits_progress).visibility = View.GONE
        } else {
            view.findViewById<BarChart>(R.id.reading_habits_chart).alpha = .5f
            view.findViewById<ProgressBar>(R.id.reading_habits_progress).visibility = View.VISIBLE
        }
    }

    /**
     * Shows the first entry's share of all pages as a percent, for example slices of 60, 30 and 10
     * pages give 60 / 100 = "60%". This depends on the entries being sorted with the largest
     * first.
     */
    private fun bindTopBookCategoryStat(
        chartDataSet: PieDataSet,
        view: View
    ) {
        // With no entries, a non-positive top value or a non-positive total, there is no
        // meaningful share, so the stat is hidden; the sum check also avoids dividing by zero.
        if (chartDataSet.entryCount == 0) {
            view.findViewById<StatsView>(R.id.book_category_top).visibility = View.GONE
            return
        }
        val maxPagesStatsEntry = chartDataSet.getEntryForIndex(0)
        if (maxPagesStatsEntry.value <= 0) {
            view.findViewById<StatsView>(R.id.book_category_top).visibility = View.GONE
            return
        }

        val pagesSum = (0 until chartDataSet.entryCount)
            .map {
                chartDataSet.getEntryForIndex(it)
                    .value
            }
            .sum()

        if (pagesSum <= 0f) {
            view.findViewById<StatsView>(R.id.book_category_top).visibility = View.GONE
            return
        }

        view.findViewById<StatsView>(R.id.book_category_top).apply {
            bind(
                StatsView.Data(
                    counterText = NumberFormat.getPercentInstance()
                        .format(maxPagesStatsEntry.value / pagesSum),
                    labelText = maxPagesStatsEntry.label,
                    labelMaxLines = 3,
                    labelTruncateAt = TextUtils.TruncateAt.END
                )
            )
            // Fades the stat in after a short delay, which overlaps with the 400 ms pie animation.
            fadeAlpha(
                duration = 200L,
                startDelay = 200L
            )
            visibility = View.VISIBLE
        }
    }

    /**
     * Each counter shows its all-time total, and a pill with today's count only when that count is
     * above zero, for example 3 produces the pill string formatted with 3, while 0 or null shows
     * none.
     */
    private fun bindStatsCounts(props: Props, view: View) {
        view.findViewById<StatsView>(R.id.books_counts_collected_books)
            .apply {
                val counter = props.totalCollectedBooksCount
                val todayNewCounts = props
                    .todayCollectedBooksCount
                    ?.takeIf { it > 0 }
                    ?.let { todayNewCounts ->
                        resources.getString(R.string.f_library_today_new_books_pill, todayNewCounts)
                    }

                bind(StatsView.Data(counter = counter, pillText = todayNewCounts))
            }
            .setOnClickListener { openBooksOrHome(view, props) }

        view.findViewById<StatsView>(R.id.books_counts_open_books)
            .apply {
                val counter = props.totalOpenBooksCount
                val todayNewCounts = props
                    .todayOpenBooksCount
                    ?.takeIf { it > 0 }
                    ?.let { todayNewCounts ->
                        resources.getString(R.string.f_library_today_new_books_pill, todayNewCounts)
                    }

                bind(StatsView.Data(counter = counter, pillText = todayNewCounts))
            }

        view.findViewById<StatsView>(R.id.books_counts_read_books)
            .apply {
                val counter = props.totalReadBooksCount
                val todayNewCounts = props
                    .todayReadBooksCount
                    ?.takeIf { it > 0 }
                    ?.let { todayNewCounts ->
                        resources.getString(R.string.f_library_today_new_books_pill, todayNewCounts)
                    }

                bind(StatsView.Data(counter = counter, pillText = todayNewCounts))
            }
    }

    /**
     * An empty list clears the adapter and hides the section. A null list, meaning loading, keeps
     * whatever adapter is attached and leaves the section visible.
     */
    private fun bindFavoriteAuthors(props: Props, oldProps: Props?, view: View) {
        val favoriteAuthors = props.favoriteAuthors

        if (favoriteAuthors?.isEmpty() == true) {
            clearFavoriteAuthors(view)

            view.findViewById<Group>(R.id.recycler_view_favorite_authors_group).isVisible = false

            return
        }

        // List equality is by content, so a new but equal list does not rebuild the controller,
        // and a null list never replaces one.
        if (favoriteAuthors != null && favoriteAuthors != oldProps?.favoriteAuthors) {
            val controller = FavoriteAuthorsEpoxyController(favoriteAuthors).also {
                favoriteAuthorsController = it
            }
            view.findViewById<RecyclerView>(R.id.recycler_view_favorite_authors).adapter = controller.adapter
            controller.requestModelBuild()
        }

        // Reached for both a loaded non-empty list and a null list.
        view.findViewById<Group>(R.id.recycler_view_favorite_authors_group).isVisible = true
    }

    /**
     * Detaches the adapter from the RecyclerView before dropping the controller reference, so
     * neither keeps the old list.
     */
    private fun clearFavoriteAuthors(view: View) {
        view.findViewById<RecyclerView>(R.id.recycler_view_favorite_authors).adapter = null
        favoriteAuthorsController = null
    }

    /**
     * The viewer's own collected books open the My Books home tab; anyone else's open that user's
     * profile on the books tab.
     */
    private fun openBooksOrHome(view: View, props: Props) {
        if (props.isCurrentUser) {
            view.context.navigateToHomeTab(HomeTab.MY_BOOKS)
        } else {
            view.context.openUser(userId, UserFragment.UserTab.BOOKS)
        }
    }

    private fun openLastReadShelf(view: View) {
        view.context.openUserShelf(userId = userId, slug = Shelf.Slug.LAST_READ)
    }

    private fun openFinishedShelf(view: View) {
        view.context.openUserShelf(userId = userId, slug = Shelf.Slug.FINISHED_ON_GARVIRA)
    }

    /**
     * Builds one author row per pair, in the order mapStateToProps produced, including rows whose
     * Author is null.
     */
    private class FavoriteAuthorsEpoxyController(
        val favoriteAuthors: List<Pair<Author?, Int>>
    ) : BaseEpoxyController() {
        override fun buildModels() {
            favoriteAuthors.forEachIndexed { index, (author, pagesRead) ->
                FavoriteAuthorItemModel(FavoriteAuthorItem(author, pagesRead))
                    .apply {
                        // The list index is the model id, so ids stay stable for the same position
                        // across rebuilds.
                        id(index)
                        addTo(this@FavoriteAuthorsEpoxyController)
                    }
            }
        }
    }

    /**
     * Only axis labels have text; value labels are empty. Values are rounded and taken modulo 24
     * before being formatted into the hour label string, so 23.6 rounds to 24 and shows as hour 0.
     */
    private class HourAxisFormatter(private val resources: Resources) : ValueFormatter() {
        override fun getFormattedValue(value: Float): String = ""

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            return resources.getString(R.string.reading_hours_axis_label, ((value.roundToInt() % 24).toString()))
        }
    }

    /**
     * Reversed operands give descending order: 80 pages sorts before 50.
     */
    private class PagesReadComparator : Comparator<ReadingCategoryPreferences> {
        override fun compare(
            o1: ReadingCategoryPreferences,
            o2: ReadingCategoryPreferences
        ): Int {
            return o2.pagesRead.compareTo(o1.pagesRead)
        }
    }

    /**
     * Formats the axis value as a locale percent, so 0.25 becomes "25%"; value labels stay empty.
     */
    private class PercentAxisFormatter : ValueFormatter() {
        private val percentFormat: NumberFormat = NumberFormat.getPercentInstance()

        override fun getFormattedValue(value: Float): String = ""

        override fun getAxisLabel(value: Float, axis: AxisBase?): String {
            return percentFormat.format(value)
        }
    }

    /**
     * Adapts Android's accelerate-decelerate interpolator to the chart library's Easing interface
     * so it can drive the pie animation.
     */
    private class SmoothInterpolator : Easing.EasingFunction {
        private val interpolator = AccelerateDecelerateInterpolator()

        override fun getInterpolation(fraction: Float): Float {
            return interpolator.getInterpolation(fraction)
        }
    }
}
