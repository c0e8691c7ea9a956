/*
 * Builds the model list for one store page: header models, then a paged grid of footer form ids,
 * then a loading row while more forms are expected. Props are read from the app state for storeId.
 * Header and footer models depend on whether the bookstore has loaded and on the known footer
 * total. Paged items come from the data source built by PagedListings.storeFooterForms, and each
 * form id becomes a grid cell. The page size is tied to spanCount so every page fills whole rows.
 */
package com.garvira.android.features.explore

import androidx.lifecycle.LifecycleOwner
import androidx.paging.PagedList
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.bookstore.BookstoreFiltersItemEpoxyModel
import com.garvira.android.components.bookstore.BookstoreFormItem
import com.garvira.android.components.bookstore.BookstoreHeaderModel
import com.garvira.android.components.bookstore.BookstoreFormItemLayout
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.SpacerCell
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Bookstore
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedListings

class StoreEpoxyController(
        owner: LifecycleOwner,
        val storeId: String
) : BaseConnectedPagedEpoxyController<StoreEpoxyController.Props, String>(owner) {

    /**
     * A snapshot of the store, its known footer form total and the chosen sort order, which
     * decides what the header and footer show.
     */
    data class Props(
            val bookstore: Bookstore?,
            val totalFooterFormCount: Int?,
            val selectedSortingOrder: ExploreAction.SetSortingOrder.SortingOrder
    ) {

        companion object {

            fun fromState(state: AppState, storeId: String) = Props(
                    bookstore = state.explore.stores[storeId],
                    totalFooterFormCount = state.explore.storeTotalFooterFormCountMap[storeId],
                    selectedSortingOrder = state.explore.storeFooterSortingOrder)
        }
    }

    override fun mapStateToProps(state: AppState) = Props.fromState(state, storeId)

    override fun buildDataSourceFactory() = PagedListings.storeFooterForms(
            owner, storeId)

    override fun buildItemModel(currentPosition: Int, item: String?):
            EpoxyModel<*> {
        // Null placeholder items are not accepted here, and a null item makes require throw
        // IllegalArgumentException.
        require(item != null)
        return BookstoreFormItem(owner, item, BookstoreFormItemLayout.GRID).apply {
            // The id combines position and form id, so the same form at two positions still gets
            // two ids.
            id("FooterForm", currentPosition.toString(), item)
            setSourceName("Store - Click Footer Book")
            setEventExtras(mapOf("form" to item))
        }
    }

    override fun addHeaderModels(total: Int) {
        super.addHeaderModels(total)

        val bookstore = props.bookstore
        // Until the store is in the state, a spacer and a spinner stand in for the header.
        if (bookstore == null) {
            SpacerCell(key = "LoadingSpacer", heightDp = 16f).addTo(this)
            LoadingCell(key = "LoadingIndicator").addTo(this)
        } else {
            BookstoreHeaderModel(bookstore.header).addTo(this)
            // Each content's index is passed on for separator ids, and content that maps to null
            // is left out.
            bookstore.contents.forEachIndexed { index, content ->
                createModel(content, owner, index)?.addTo(this)
            }

            // An unknown total counts as zero, so the filter row stays hidden until at least one
            // footer form is known to exist.
            val footerFormCount = props.totalFooterFormCount ?: 0
            if (bookstore.footer != null && footerFormCount >= 1) {
                BookstoreFiltersItemEpoxyModel(
                        storeId, props.selectedSortingOrder).addTo(this)
            }
        }
    }

    override fun addFooterModels(total: Int) {
        // The loading row shows while the total is unknown or more forms remain, for example 40
        // loaded of 100 shows it and 100 of 100 hides it.
        if (props.bookstore != null && (props.totalFooterFormCount == null || total < props.totalFooterFormCount!!)) {
            SpacerCell(key = "FooterLoadingSpacer", heightDp = 8f).addTo(this)
            LoadingCell(key = "FooterLoadingIndicator").addTo(this)
        }
        super.addFooterModels(total)
    }

    override fun configurePagedList(builder: PagedList.Config.Builder) {
        super.configurePagedList(builder)
        // Each page is five grid rows, for example a span count of 2 gives pages of 10 forms.
        builder.setPageSize(spanCount * 5)
    }
}
