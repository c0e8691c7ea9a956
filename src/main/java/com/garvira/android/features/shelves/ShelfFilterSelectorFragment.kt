/*
 * Shows the sort choices for one shelf as a list and writes the chosen sort back into the store.
 * The list's controller reads the current sort from app state under the same key that the click
 * handler writes, so the highlighted row follows the stored choice. The arguments identify the
 * shelf either by shelf id or by user id plus slug, and the shelf id wins when both are present.
 */
package com.garvira.android.features.shelves

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.components.CellView
import com.garvira.android.components.CellView.CellData
import com.garvira.android.extensions.shelfId
import com.garvira.android.extensions.shelfSlug
import com.garvira.android.extensions.userId
import com.garvira.android.flux.actions.ShelvesAction
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.requests.ShelvesRequests.SortingShelvesKey
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Shelf
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Bottom sheet listing every sort key. Tapping one stores it for the shelf, reloads that shelf
 * from the first page, runs onSortChanged and closes the sheet. The default callback gives the
 * no-argument constructor that a re-created sheet needs; the reload still reaches the shelf.
 */
class ShelfFilterSelectorFragment(val onSortChanged: () -> Unit = {}) :
    BottomSheetDialogFragment() {
    // Holds only the sort currently stored for this shelf, which decides the highlighted row.
    data class Props(val selectedShelfKey: SortingShelvesKey)

    // Read from the fragment arguments on every access, so it is null when the fragment has no
    // arguments.
    val shelfId: String?
        get() = arguments?.shelfId

    val slug: Shelf.Slug?
        get() = arguments?.shelfSlug

    val userId: String?
        get() = arguments?.userId

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(ResourceIds.shelfFilterSelectorFragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The three ids are read once here and the controller keeps those values for its whole
        // life.
        val controller = EpoxyController(this, shelfId, userId, slug)
        view.findViewById<RecyclerView>(ViewIds.shelfFilterRecyclerView).adapter = controller.adapter
        // The first build is requested explicitly, after the adapter is attached.
        controller.requestModelBuild()
    }

    private inner class EpoxyController(
        owner: LifecycleOwner,
        val shelfId: String?,
        val userId: String?,
        val slug: Shelf.Slug?
    ) : BaseConnectedEpoxyController<Props>(owner) {
        override fun mapStateToProps(state: AppState): Props {
            // For example, shelfId "42" gives the key "42"; with no shelfId, userId "u7" and a
            // slug give "u7" followed by the slug's string form. This must match the key passed to
            // SetShelfFilter below.
            val shelfKey = shelfId ?: userId + slug
            // A shelf with no stored sort shows LAST_ADDED as the selected row.
            return Props(state.shelves.sortingShelfParams[shelfKey] ?: SortingShelvesKey.LAST_ADDED)
        }

        override fun buildModels() {
            // Builds one cell per sort key, in the order that values() returns them.
            SortingShelvesKey.values().forEach { sort ->
                CellView.DefaultCell(
                    CellData(
                        titleResId = sort.nameResId, titleTextColorId = when (sort) {
                            // Only the stored sort gets the highlight colour; every other row
                            // passes 0 as its colour id.
                            props.selectedShelfKey -> ColorIds.highlight
                            else -> 0
                        },
                    ).apply {
                        onClickAction = {
                            when {
                                // The sort is stored before the reload request is dispatched, and
                                // the reload starts from the first page.
                                shelfId != null -> {
                                    store.dispatch(
                                        ShelvesAction.SetShelfFilter(shelfId, sort)
                                    )
                                    store.dispatch(
                                        ShelvesRequests.GetShelfForms(shelfId, 50, 0)
                                    )
                                }
                                // Stores the sort under the concatenated user id and slug, which
                                // is the key mapStateToProps reads. If neither branch matches,
                                // nothing is dispatched, but the callback and dismiss still run.
                                userId != null && slug != null -> {
                                    store.dispatch(
                                        ShelvesAction.SetShelfFilter(userId + slug, sort)
                                    )
                                    store.dispatch(
                                        ShelvesRequests.FetchSlugShelfFormsRequest.build(userId, slug, 0, 50)
                                    )
                                }
                            }
                            onSortChanged()
                            dismiss()
                        }
                    }
                ).addTo(this)
            }
        }
    }
}
