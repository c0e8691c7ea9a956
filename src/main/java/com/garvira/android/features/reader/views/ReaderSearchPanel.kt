/*
 * Shows the reader's search panel: a list of recent queries when the query is empty and recent
 * queries exist, and otherwise a count header, paged sentence results and a loading footer. The
 * inner Epoxy controller maps app state into Props, then builds header, item and footer models
 * from those props plus the panel's theme and segmentation. Changes to the theme or segmentation
 * force a model rebuild. Results only appear after bindToLifecycle creates the controller and
 * attaches its adapter. The panel swallows touches that reach it, and touches intercepted in the
 * list are reported to the listener.
 */
package com.garvira.android.features.reader.views

import android.annotation.SuppressLint
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.CellView
import com.garvira.android.components.DescriptionData
import com.garvira.android.components.LargeSectionView
import com.garvira.android.components.LinkCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.ReaderSearchResultCell
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.applySpansBetweenTags
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.ReaderThemeable
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Segmentation
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings
import app.resources.ColorIds
import app.resources.LayoutIds
import app.resources.PluralIds
import app.resources.StringIds
import app.resources.ViewIds

class ReaderSearchPanel
constructor(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), ReaderThemeable {
    var listener: SearchListener? = null

    private var theme: ReaderTheme = ReaderTheme.WHITE

    // Used to build each result's chapter and page line; until it is set, items render as empty
    // placeholder cells. The setter rebuilds only when the new value differs by equality.
    var segmentation: Segmentation? = null
        set(value) {
            if (field != value) {
                field = value
                // This call is null-safe, so before bindToLifecycle or after clearController a
                // change is stored but nothing rebuilds.
                epoxyController?.requestForcedModelBuild()
            }
        }

    private var epoxyController: BaseConnectedPagedEpoxyController<Props, SentenceSearchResult>? = null
    // Only successful lookups are stored, so an id that is not found is searched again on every
    // call.
    private var viewCache = mutableMapOf<Int, View>()

    interface SearchListener {
        fun onQuerySelected(query: String)
        fun onRecyclerTouched()
    }

    init {
        // The layout must be inflated before the lookup below; otherwise findCachedView returns
        // null and the non-null cast to RecyclerView throws.
        inflate(context, LayoutIds.readerSearchPanel, this)

        (findCachedView(ViewIds.recyclerView) as RecyclerView).apply {
            layoutManager = UnpredictiveLinearLayoutManager(context)
            addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
                // It returns the superclass result, so the listener is only notified and the
                // gesture still reaches the list and its cells.
                override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
                    listener?.onRecyclerTouched()
                    return super.onInterceptTouchEvent(rv, event)
                }
            })
        }
    }

    override fun applyTheme(readerTheme: ReaderTheme) {
        // The comparison is made before assigning, so only a real theme change forces a rebuild.
        // The background and children are still restyled on every call.
        val themeChanged = theme != readerTheme
        theme = readerTheme
        if (themeChanged) {
            epoxyController?.requestForcedModelBuild()
        }

        setBackgroundColor(ContextCompat.getColor(context, readerTheme.dividerColorRes))

        for (i in 0 until childCount) {
            readerTheme.applyTo(getChildAt(i))
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // this consume the touch event so that it does not go to the view that is below it
        return true
    }

    // View Cache

    fun findCachedView(id: Int): View? {
        var resultView: View? = viewCache[id]

        if (resultView == null) {
            resultView = findViewById(id)
            if (resultView != null) {
                viewCache[id] = resultView
            }
        }

        return resultView
    }

    // LifecycleOwner
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner) {
        // Each call replaces any earlier controller, and the list's adapter is swapped to the new
        // one.
        epoxyController = ReaderSearchResultsEpoxyController(lifecycleOwner)
        (findCachedView(ViewIds.recyclerView) as RecyclerView).adapter = epoxyController?.adapter
    }

    // Only the reference is dropped; the adapter stays on the list, and later theme or
    // segmentation changes no longer trigger rebuilds.
    fun clearController() {
        epoxyController = null
    }

    private inner class ReaderSearchResultsEpoxyController(lifecycleOwner: LifecycleOwner) :
        BaseConnectedPagedEpoxyController<Props, SentenceSearchResult>(lifecycleOwner) {

        /**
         * Falls back to an empty string when segmentation is null or the asset has no top-level
         * chapter. Otherwise: no page number gives the bare chapter title; a page with an empty
         * title gives the page-only string; a page with a title gives both formatted together.
         */
        private fun buildResultDescription(searchResult: SentenceSearchResult): CharSequence {
            segmentation?.let { segmentation ->
                segmentation.topLevelChapterForAsset(searchResult.asset)?.let { chapter ->
                    val pageNumber = segmentation.pseudoPageNumberForSentenceId(searchResult.sentence)

                    return if (pageNumber == null) {
                        chapter.title
                    } else {
                        if (TextUtils.isEmpty(chapter.title)) {
                            resources.getString(StringIds.pageNumberOnly, pageNumber)
                        } else {
                            resources.getString(StringIds.chapterWithPage, chapter.title, pageNumber)
                        }
                    }
                }
            }

            return ""
        }

        private fun buildResultTitle(searchResult: SentenceSearchResult): CharSequence {
            val color = ContextCompat.getColor(context, theme.iconColorRes)

            // The result text carries <em> tags around matches, and each tagged range is
            // highlighted with the current theme's icon colour.
            val ssb = SpannableStringBuilder(searchResult.text)
            ssb.applySpansBetweenTags("<em>", "</em>") {
                listOf(BackgroundColorSpan(color) to 0)
            }

            return ssb
        }

        override fun addHeaderModels(currentPosition: Int) {
            super.addHeaderModels(currentPosition)

            val afterCopy = props

            // With query "" and recentQueries ["a"], the recent-searches branch runs. With query
            // "" and recentQueries null or empty, the count branch runs, and it adds nothing if
            // totalItemsCount is also null.
            if (!afterCopy.query.isEmpty() || afterCopy.recentQueries?.any() != true) {
                // section header
                afterCopy.totalItemsCount?.let {
                    LargeSectionView.LargeSectionModel(
                        LargeSectionView.LargeSectionData(resources.getQuantityString(
                            PluralIds.searchResults,
                            it.value, it.value, afterCopy.query))
                    ).addTo(this)
                }
            } else {
                LargeSectionView.LargeSectionModel(
                    LargeSectionView.LargeSectionData(context.getString(StringIds.recentSearchesHeader))
                ).addTo(this)

                // The !! holds here because this branch is reached only when recentQueries?.any()
                // was true, which requires a non-null list.
                for (query in afterCopy.recentQueries!!) {
                    val cellData = CellView.CellData(
                        title = query,
                        iconTintResId = if (theme.isDark) ColorIds.lightIcon else ColorIds.darkIcon
                    )

                    cellData.onClickAction = {
                        listener?.onQuerySelected(query)
                    }

                    CellView.DefaultCell(cellData).addTo(this)
                }

                // Clearing goes through the store, so the list empties only when the new state is
                // mapped back into props and the models are rebuilt.
                LinkCell.LinkCellItem(LinkCell.LinkCellConfig(titleResId = StringIds.clearRecentQueries))
                    .apply {
                        setOnClick {
                            store.dispatch(ReaderActions.ClearRecentQueries())
                        }
                    }
                    .addTo(this)
            }
        }

        override fun buildItemModel(position: Int, searchResult: SentenceSearchResult?): EpoxyModel<*> {
            val afterCopy = props

            // This is false only when a count is known and hasMoreThan(position + 1) returns
            // false; a null count gives true.
            val isLocationTransferViewed = !(afterCopy.totalItemsCount?.hasMoreThan(position + 1) == false)

            // A null searchResult is an item the paged list has not loaded yet. Both that case and
            // a missing segmentation get an empty placeholder cell, keeping the item count stable.
            return if (searchResult != null && segmentation != null) {
                val data = DescriptionData(
                    buildResultDescription(searchResult),
                    buildResultTitle(searchResult),
                    isLocationTransferViewed)

                // The position is dispatched before the panel is closed, so the reader has its new
                // target when the panel goes away.
                data.action = {
                    eventReporter.trackNamedEvent("Click Reader Search Result", mapOf("result_index" to position))
                    store.dispatch(ReaderActions.SetCurrentPosition(ReaderPosition.Sentence(searchResult.sentence, ReaderPosition.Source.Search)))
                    store.dispatch(ReaderActions.CloseSearchPanel())
                }

                ReaderSearchResultCell(data)
            } else {
                ReaderSearchResultCell(DescriptionData("", "", isLocationTransferViewed))
            }
        }

        override fun addFooterModels(currentPosition: Int) {
            val afterCopy = props

            // The spinner shows while a query is active and the count is unknown, or while
            // hasMoreThan(currentPosition) does not return false.
            if (afterCopy.query.isNotEmpty() && (afterCopy.totalItemsCount?.hasMoreThan(currentPosition) != false)) {
                // spacer and loading indicator while more results may follow
                SpacerCell("FooterLoadingSpacer", 64.0f).addTo(this)
                LoadingCell("FooterLoadingIndicator").addTo(this)
            }

            // The superclass footer models are added after the spacer and spinner, so they come
            // below them.
            super.addFooterModels(currentPosition)
        }

        override fun buildDataSourceFactory(): PagedDataSourceFactory<SentenceSearchResult> {
            return PagedListings.readerSentenceSearch(owner)
        }

        /**
         * Header, item and footer building read these three fields through props rather than
         * reading the state directly.
         */
        override fun mapStateToProps(state: AppState): Props {
            return Props(state.reader.search.query,
                state.reader.search.results.totalCount,
                state.reader.search.recentQueries)
        }
    }

    // As a data class, equal field values compare equal, so unchanged search state produces equal
    // props.
    data class Props(
        val query: String,
        val totalItemsCount: RelativeCount?,
        val recentQueries: List<String>?)
}
