/*
 * Shows one user's purchases as a paged list, with an invoice download action on each row. The
 * fragment takes the user id from its arguments, builds its controller lazily, and sends a fetch
 * request for that user's purchases once the view is started. The controller turns store state
 * into a total count and an offline flag. That state decides the footer (loading, empty
 * placeholder or nothing) and whether the paged rows are replaced by a single offline placeholder.
 */
package com.garvira.android.features.user

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.PurchaseItemCell
import com.garvira.android.components.PurchaseItemData
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.openDownloadPurchaseInvoice
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.userId
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.RelativeCount
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedListings
import com.garvira.android.ui.base.EpoxyFragment
import app.resources.DimenIds
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.ViewIds

class UserPurchaseListFragment : EpoxyFragment(LayoutIds.fragmentUserPurchaseList) {

    private class EpoxyController(
        owner: LifecycleOwner,
        private val userId: String,
        private val onDownloadInvoiceClick: (PurchaseItem) -> Unit
    ) : BaseConnectedPagedEpoxyController<EpoxyController.Props, PurchaseItem>(owner) {

        override fun mapStateToProps(state: AppState): Props {
            // No entry for this user yet means a null total count, which the footer treats as
            // still loading.
            val purchases = state.users.purchaseItems[userId]

            return Props(
                totalCount = purchases?.totalCount,
                isOffline = state.ui.isOffline
            )
        }

        override fun buildDataSourceFactory() = PagedListings.userPurchases(owner, userId)

        override fun addModels(models: List<EpoxyModel<*>>) {
            // While offline, every paged row, including already loaded ones, is hidden behind the
            // single offline placeholder.
            val finalModels = if (props.isOffline) {
                listOf(
                    EmptyDataSourcePlaceholder.PlaceholderModel(
                        EmptyDataSourcePlaceholder.PlaceholderData(
                            titleResId = StringIds.offline,
                            imageResId = DrawableIds.offline
                        )
                    )
                )
            } else {
                models
            }
            super.addModels(finalModels)
        }

        override fun buildItemModel(currentPosition: Int, item: PurchaseItem?): EpoxyModel<*> {
            // Throws IllegalArgumentException if the paged list hands over a null placeholder
            // item.
            requireNotNull(item)
            return PurchaseItemData(purchaseItem = item).apply {
                action = {
                    onDownloadInvoiceClick(item)
                }
            }.let {
                PurchaseItemCell(owner, it)
            }.apply {
                // The id combines the item's string form with its position, so equal items at
                // different positions still get distinct ids.
                id(item.toString(), currentPosition.toLong())
            }
        }

        // Loading indicator while more items may follow, placeholder when the list is empty.
        override fun addFooterModels(position: Int) {
            // The offline placeholder was already added in addModels, so no footer is added on top
            // of it.
            if (props.isOffline) return

            val totalCount = props.totalCount
            when {
                // An unknown total counts as possibly having more items. The spacer is added
                // directly here, while the loading cell is added by the trailing addTo.
                totalCount == null || totalCount.hasMoreThan(position) -> {
                    SpacerCell("LoadingSpacer", heightResId = DimenIds.loadingSpacerHeight).addTo(this)
                    LoadingCell("LoadingIndicator")
                }
                // The empty placeholder appears only when the count reports none. A known total
                // that is fully shown adds no footer.
                totalCount.hasNone -> {
                    EmptyDataSourcePlaceholder.PlaceholderModel(
                        EmptyDataSourcePlaceholder.PlaceholderData(
                            titleResId = StringIds.noPurchases,
                            imageResId = DrawableIds.noPurchases
                        )
                    )
                }
                else -> null
            }?.addTo(this)
        }

        data class Props(
            val totalCount: RelativeCount?,
            val isOffline: Boolean
        )
    }

    /**
     * Built once per fragment on first access, so userId is read then and the arguments must
     * already hold it.
     */
    private val controller by lazy {
        EpoxyController(
            this,
            userId,
            onDownloadInvoiceClick = this::onDownloadInvoiceClick
        )
    }

    /**
     * Re-read from the arguments on each access, and throws IllegalStateException when the id is
     * missing.
     */
    private val userId: String
        get() = checkNotNull(arguments?.userId)

    private fun onDownloadInvoiceClick(item: PurchaseItem) {
        context?.openDownloadPurchaseInvoice(item.purchaseId)
    }

    override fun createController(): com.airbnb.epoxy.EpoxyController = controller

    override val recyclerView: RecyclerView?
        get() = view?.findViewById(ViewIds.recyclerView)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.setToolbarBackNavigation(this)

        // The block is tied to the view lifecycle, so each new view dispatches the fetch again
        // once it reaches started.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            store.dispatch(UserRequests.FetchPurchases(userId))
        }
    }
}
