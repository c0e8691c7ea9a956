/*
 * Builds a full-width bookstore row for an authors crossline whose inner list holds one author
 * miniature cell per author id. Each time the row is bound it dispatches one batch fetch for all
 * of the crossline's author ids. buildItems adds the cells to the given controller, and
 * getRecyclerView finds the inner list in the row layout.
 */
package com.garvira.android.components.bookstore

import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.analytics.FormAnalytics
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.R
import com.garvira.android.components.AuthorMiniatureCell
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.models.BookstoreContent
import android.view.View

data class BookstoreCrosslineAuthorsEpoxyModel (
    private val owner: LifecycleOwner,
    private val crosslineAuthors: BookstoreContent.Crossline.Authors
) : BaseBookstoreCrosslineEpoxyModel(R.layout.crossline_authors_layout) {

    init {
        // The id comes from the crossline's whole string form, so equal crosslines share an id and
        // any change to the crossline gives a new id.
        id("BookstoreCrosslineAuthors", crosslineAuthors.toString())

        // Take the full row
        spanSizeOverride { totalSpanCount, position, itemCount ->
            return@spanSizeOverride totalSpanCount
        }
    }

    override fun bind(view: View) {
        super.bind(view)

        // Request the authors shown in this crossline
        store.dispatch(AuthorActions.BatchFetch(crosslineAuthors.authorIds))
    }

    override fun buildItems(controller: EpoxyController) {
        crosslineAuthors.authorIds.forEachIndexed { index, authorId ->
            AuthorMiniatureCell(owner, authorId).also { cell ->
                cell.id("Author", index.toString(), authorId)
                cell.setSourceId("Store - Click Crossline Author")
                cell.setEventExtras(FormAnalytics.crosslineProperties(crosslineAuthors, authorId))
                cell.addTo(controller)
            }
        }
    }

    override val crossline : BookstoreContent.Crossline get() = crosslineAuthors

    override fun getRecyclerView(view: View) : RecyclerView = view.findViewById(R.id.recyclerView)
}
