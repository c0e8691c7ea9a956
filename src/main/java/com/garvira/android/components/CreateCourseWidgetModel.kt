/*
 * Wraps a list built by CreateCourseWidget.EpoxyController in an Epoxy model. On inflation, the
 * inner RecyclerView gets a linear layout manager and the controller's adapter, and one model
 * build is requested. bind and unbind only toggle the list's visibility.
 */
package com.garvira.android.components

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.ViewEpoxyModel
import app.resources.ResourceIds
import app.resources.ViewIds

class CreateCourseWidgetModel() :
  ViewEpoxyModel(ResourceIds.createCourseWidget) {

  init {
    // The id is fixed, so every instance of this model has the same id.
    id("CreateCourseWidget")
  }

  override fun bind(view: View) {
    super.bind(view)
    (view.findViewById<View>(ViewIds.recyclerView) as RecyclerView).visibility = View.VISIBLE
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    (view.findViewById<View>(ViewIds.recyclerView) as RecyclerView).layoutManager =
      UnpredictiveLinearLayoutManager(
        view.context
      )
    (view.findViewById<View>(ViewIds.recyclerView) as RecyclerView).adapter = epoxyController.adapter
    // The controller takes no input from this model, so this is the only build request the model
    // makes.
    epoxyController.requestModelBuild()
  }

  override fun unbind(view: View) {
    (view.findViewById<View>(ViewIds.recyclerView) as RecyclerView).visibility = View.GONE
    super.unbind(view)
  }

  private var epoxyController = CreateCourseWidget.EpoxyController()
}
