/*
 * Builds a full-width row for a forms crossline. Each time the row is bound it dispatches one
 * batch fetch for all of its form ids. buildItems adds one list-layout book item per form id to
 * the given controller, and each item carries the crossline's analytics properties.
 * getRecyclerView finds the inner list in the row layout.
 */
package com.garvira.android.components.bookstore

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.analytics.FormAnalytics
import com.airbnb.epoxy.EpoxyController
import com.garvira.android.R
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.models.BookstoreContent

class CrosslineFormsEpoxyModel(
    private val owner: LifecycleOwner,
    private val crosslineForms: BookstoreContent.Crossline.Forms
) : BaseBookstoreCrosslineEpoxyModel(R.layout.crossline_forms_layout) {

    init {
        // The id comes from the crossline's whole string form, so any change to its content yields
        // a new id.
        id("BookstoreCrosslineForms", crosslineForms.toString())

        // Take the full row
        spanSizeOverride { totalSpanCount, position, itemCount ->
            return@spanSizeOverride totalSpanCount
        }
    }

    override fun bind(view: View) {
        super.bind(view)

        // Request the forms shown in this crossline
        store.dispatch(FormsRequests.BatchFetch(crosslineForms.formIds))
    }

    override fun buildItems(controller: EpoxyController) {
        crosslineForms.formIds.forEachIndexed { index, formId ->
            BookstoreFormItem(owner, formId, BookstoreFormItemLayout.LIST).also { snippetItem ->
                snippetItem.id("Book", index.toString(), formId)
                snippetItem.setSourceName("Store - Click Crossline Book")
                snippetItem.setEventExtras(FormAnalytics.crosslineProperties(crosslineForms, formId))
                snippetItem.addTo(controller)
            }
        }
    }

    override val crossline : BookstoreContent.Crossline
        get() = crosslineForms

    override fun getRecyclerView(view: View) : RecyclerView = view.findViewById(R.id.recyclerView)
}
