package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.StoreEpoxyModel

class UserAvatarStripCell(lifeCycleOwner: LifecycleOwner, private val stripData: ReadersListConfig)
  : StoreEpoxyModel<List<UserId>?>(lifeCycleOwner, ResourceIds.userAvatarStripCell) {
  init {
    // The model id comes from the source's toString, so strips with an equal source config share
    // an id.
    id("UserAvatarStripCell", getData().toString());
  }

  override fun getData(): ReadersListConfig = stripData

  /**
   * One controller per cell, reused across binds. Only its user ids change in render.
   */
  private var epoxyController = InnerEpoxyController(lifeCycleOwner)

  override fun bind(view: View) {
    super.bind(view)
    val recyclerView = view.findViewById<RecyclerView>(ViewIds.userAvatarStripRecyclerView)
    recyclerView.visibility = View.VISIBLE
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    val recyclerView = view.findViewById<RecyclerView>(ViewIds.userAvatarStripRecyclerView)
    // The layout manager and adapter are attached once per inflated view, not on every bind.
    recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.context, RecyclerView.HORIZONTAL)
    recyclerView.adapter = epoxyController.adapter
  }

  override fun unbind(view: View) {
    val recyclerView = view.findViewById<RecyclerView>(ViewIds.userAvatarStripRecyclerView)
    //set back visibility to gone
    recyclerView.visibility = View.GONE
    super.unbind(view)
  }

  override fun mapStateToProps(state: AppState): List<UserId>? {
    return getData().source.filterReaders(state)
  }

  override fun render(readers: List<UserId>?, otherUserIds: List<UserId>?, view: View) {
    // Null means the readers are not in state yet; it renders as an empty strip.
    epoxyController.setUserIds(readers ?: emptyList())
  }

  override fun isDynamic(): Boolean {
    return true
  }
}
