/*
 * Bottom sheet with a paged list of one user's shelves. newInstance stores the user id in the
 * arguments and passes the click callback to the constructor. onViewCreated reads the id back,
 * builds the inner paged controller over that user's shelves and attaches its adapter. Tapping a
 * shelf cell passes the shelf's id to the callback and then dismisses the sheet.
 */
package com.garvira.android.features.shelves

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.ShelfCell
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.PagedListings
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import resources.R

/**
 * Bottom sheet listing all of a user's own shelves ("see all" of the library); tapping one hands
 * its id to onShelfClicked and closes the sheet. A sheet the system recreates gets the default,
 * which only closes it.
 */
class CustomUserShelvesDialogFragment(private val onShelfClicked: (String) -> Unit = {}) :
    BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_epoxy_recycler, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws when the fragment was made without a user id in its arguments, since there is no
        // user whose shelves can be paged.
        val userId = checkNotNull(arguments?.getString(ARG_USER_ID))
        val controller = Controller(userId)
        view.findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = UnpredictiveLinearLayoutManager(context)
            adapter = controller.adapter
        }
        // Asks for the first build once the adapter is attached.
        controller.requestModelBuild()
    }

    // Inner, so its cells can reach the constructor's callback and dismiss; it is tied to the
    // view's lifecycle owner.
    private inner class Controller(private val userId: String) :
        BasePagedEpoxyController<String>(viewLifecycleOwner) {
        override fun buildDataSourceFactory() = PagedListings.userShelves(owner, userId)

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> {
            // Every item is taken to be loaded: a null id throws instead of showing a loading
            // cell.
            val shelfId = checkNotNull(item)
            return ShelfCell.ShelfCellView(owner, ShelfCell.Data(ShelfCell.Source.ShelfId(shelfId), false)).apply {
                // The callback runs before the sheet is dismissed.
                onClick = { _, _, _ ->
                    onShelfClicked(shelfId)
                    dismiss()
                }
            }
        }
    }

    companion object {
        private const val ARG_USER_ID = "user_id"

        fun newInstance(userId: String, onShelfClicked: (String) -> Unit) =
            CustomUserShelvesDialogFragment(onShelfClicked).apply {
                arguments = Bundle().apply { putString(ARG_USER_ID, userId) }
            }
    }
}
