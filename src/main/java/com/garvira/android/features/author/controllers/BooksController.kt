/*
 * Lists one author's forms in a paged RecyclerView. The nested controller pulls form ids from the
 * author's paged listing and turns each into a book cell, or into a loading cell for a slot not
 * loaded yet. The init block sets the layout manager and adapter, then asks for the first build.
 */
package com.garvira.android.features.author.controllers

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.BookCell
import com.garvira.android.components.LoadingCell
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.LifecycleCallbacks
import com.garvira.android.ui.base.PagedListings

/**
 * The author page's Books tab: the author's forms, a page at a time, one book cell each.
 */
class BooksController(
    owner: LifecycleOwner,
    authorId: String,
    recyclerView: RecyclerView,
) : LifecycleCallbacks {

    private class EpoxyController(owner: LifecycleOwner, private val authorId: String) :
        BasePagedEpoxyController<String>(owner) {

        override fun buildDataSourceFactory() = PagedListings.authorForms(owner, authorId)

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> =
            if (item == null) {
                // The position in the key keeps each placeholder distinct: slots 3 and 4 give
                // AuthorFormLoading3 and AuthorFormLoading4.
                LoadingCell("AuthorFormLoading$currentPosition")
            } else {
                BookCell.BookCellListItem(owner, BookCell.CellData.FormCellData(item))
            }
    }

    init {
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        val controller = EpoxyController(owner, authorId)
        recyclerView.adapter = controller.adapter
        controller.requestModelBuild()
    }
}
