package com.garvira.android.features.search

import androidx.lifecycle.LifecycleOwner
import app.resources.StringIds
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.SearchResultItem
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController

/**
 * Pages the results of one kind of search for [query]. A loader follows the results while the
 * total (read by [totalCount]) says more are to come; an empty result shows a placeholder.
 */
abstract class SearchResultsEpoxyController<T>(
    owner: LifecycleOwner,
    val query: String,
    private val itemName: String,
    private val totalCount: (AppState) -> RelativeCount?,
) : BaseConnectedPagedEpoxyController<SearchResultsEpoxyController.Props, SearchResultItem<T>>(owner) {

    data class Props(val totalCount: RelativeCount?)

    override fun mapStateToProps(state: AppState) = Props(totalCount(state))

    /** Builds the cell of the result at position [i]. */
    protected abstract fun buildItemModelInternal(i: Int, item: SearchResultItem<T>): EpoxyModel<*>

    override fun buildItemModel(currentPosition: Int, item: SearchResultItem<T>?): EpoxyModel<*> =
        if (item == null) {
            LoadingCell("${itemName}Loading$currentPosition")
        } else {
            buildItemModelInternal(currentPosition, item)
        }

    override fun addFooterModels(modelCount: Int) {
        val total = props.totalCount
        when {
            total == null || total.hasMoreThan(modelCount) -> LoadingCell("${itemName}LoadingFooter")
            total.hasNone -> EmptyDataSourcePlaceholder.PlaceholderModel(
                EmptyDataSourcePlaceholder.PlaceholderData(titleResId = StringIds.noSearchResults)
            )
            else -> null
        }?.addTo(this)
    }
}
