/*
 * Shows a horizontal strip of forms inside one Epoxy cell. mapStateToProps asks the navigation's
 * source to resolve ids from AppState. render passes those ids to an InnerEpoxyController, whose
 * adapter feeds the inner RecyclerView that onViewInflated sets up. Taps on inner items are routed
 * back through the navigation's onClick. bind shows the RecyclerView and unbind hides it.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.StoreEpoxyModel
import androidx.navigation.fragment.FragmentNavigatorExtras
import app.resources.ResourceIds
import app.resources.ViewIds

class BookStripCell(owner: LifecycleOwner, private val navigation: FormNavigation) :
  StoreEpoxyModel<List<String?>?>(owner, ResourceIds.bookStripCell) {

  init {
    // tag returns the constructor's navigation, which is already set when init runs. Because the
    // id uses its toString, two cells with equal navigation strings get the same id.
    id("BookStripCell", tag.toString())
  }

  override val tag: FormNavigation
    get() = navigation

  override fun bind(view: View) {
    super.bind(view)
    (view.findViewById<View>(ViewIds.recyclerView) as RecyclerView).visibility = View.VISIBLE
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    (view.findViewById<View>(ViewIds.recyclerView) as RecyclerView).layoutManager = UnpredictiveLinearLayoutManager(
      view.context,
      RecyclerView.HORIZONTAL
    )
    (view.findViewById<View>(ViewIds.recyclerView) as RecyclerView).adapter = epoxyController.adapter
  }

  override fun unbind(view: View) {
    (view.findViewById<View>(ViewIds.recyclerView) as RecyclerView).visibility = View.GONE
    super.unbind(view)
  }

  override fun mapStateToProps(state: AppState): List<String?>? {
    return tag.source.resolveIds(state)
  }

  override fun shouldSaveViewState(): Boolean {
    return true
  }

  override fun render(props: List<String?>?, oldProps: List<String?>?, view: View) {
    // Null props become an empty list, and null entries are dropped, so ["a", null, "b"] gives
    // ["a", "b"].
    epoxyController.formIds = props?.filterNotNull() ?: emptyList()
  }

  /**
   * Null extras are replaced with empty FragmentNavigatorExtras, so onClick always receives a
   * value.
   */
  private var epoxyController = InnerEpoxyController(owner) { form, context, extras ->
    tag.onClick(form, context, extras ?: FragmentNavigatorExtras())
  }
}
