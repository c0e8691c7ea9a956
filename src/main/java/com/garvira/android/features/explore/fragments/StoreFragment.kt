/*
 * Shows one bookstore's contents in a grid driven by an Epoxy controller. The store id comes from
 * the arguments set by newInstance, and the lazily built controller receives it and is handed to
 * the base class through createController. Each onStart dispatches a fetch for that store, and
 * onDestroy clears the sorting order. onViewCreated gives the same span count to the controller
 * and the grid layout manager, then adds a spacing decoration that adjusts offsets at the edges.
 */
package com.garvira.android.features.explore.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.components.GridSpacingDecoration
import com.garvira.android.extensions.getStoreId
import com.garvira.android.extensions.putStoreId
import com.garvira.android.features.explore.StoreEpoxyController
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.ui.UnpredictiveGridLayoutManager
import com.garvira.android.ui.base.EpoxyFragment

class StoreFragment : EpoxyFragment() {
    /**
     * Lazy, so the controller is built once per fragment instance and only on first use, after the
     * arguments exist.
     */
    private val controller by lazy {
        StoreEpoxyController(this, storeId)
    }

    /**
     * Read from the arguments on every access, and throws IllegalStateException if the fragment
     * was not created through newInstance.
     */
    val storeId: String get() = arguments?.getStoreId() ?: throw IllegalStateException()

    override val recyclerView: RecyclerView? get() = view?.findViewById(R.id.app_explore_store_recycler_view)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.app_fragment_explore_store, container, false)
    }

    override fun createController(): StoreEpoxyController {
        return controller
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so coming back to this screen fetches the store again.
        store.dispatch(ExploreAction.FetchBookstore(storeId))
    }

    override fun onDestroy() {
        // Dispatched before super.onDestroy so the sort selection does not outlive this screen.
        store.dispatch(ExploreAction.SetSortingOrder(null))
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The controller's spanSizeLookup and the layout manager must use the same count, or span
        // sizes would not match the grid width.
        val spanCount = view.context.resources.getInteger(R.integer.explore_store_recycler_span_count)
        controller.setSpanCount(spanCount)

        recyclerView?.layoutManager = UnpredictiveGridLayoutManager(view.context, spanCount).apply {
            spanSizeLookup = controller.spanSizeLookup
        }

        recyclerView?.let { rv ->
            rv.addItemDecoration(GridSpacingDecoration().apply {
                val horizontalSpacing = view.context.resources.getDimension(R.dimen.explore_grid_horizontal_spacing).toDouble()
                val verticalSpacing = view.context.resources.getDimension(R.dimen.explore_grid_vertical_spacing).toDouble()
                offsetProvider = EdgeSpacingDecoration(horizontalSpacing, verticalSpacing)
            })
        }
    }

    /**
     * Takes the base provider's grid offsets and removes spacing for the first item and for
     * full-width items.
     */
    private class EdgeSpacingDecoration(
        horizontalSpacing: Double,
        verticalSpacing: Double
    ) : GridSpacingDecoration.GridSpanSpacingProvider(
        horizontalSpacing,
        verticalSpacing
    ) {
        override fun getOffsets(
            adapterPosition: Int,
            viewType: Int,
            spanIndex: Int,
            spanSize: Int,
            spanCount: Int
        ): GridSpacingDecoration.Offsets {
            var offsets = super.getOffsets(adapterPosition, viewType, spanIndex, spanSize, spanCount)
            // The first item, at adapter position 0, gets no bottom spacing.
            if (adapterPosition == 0) offsets = offsets.copy(bottom = 0.0)
            // A full-width item, for example spanSize 3 with spanCount 3, loses its left and right
            // offsets so it reaches both edges.
            if (spanSize >= spanCount) offsets = offsets.copy(left = 0.0, right = 0.0)
            return offsets
        }
    }

    companion object {
        /**
         * The store id is stored in the arguments, so it is still there when the framework
         * recreates the fragment.
         */
        fun newInstance(storeId: String) = StoreFragment().apply {
            arguments = Bundle().apply { putStoreId(storeId) }
        }
    }
}
