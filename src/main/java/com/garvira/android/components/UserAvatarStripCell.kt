/*
 * Shows a horizontal strip of user avatars inside a list cell. The configured source maps app
 * state to reader ids, and each render hands those ids to an inner Epoxy controller whose setter
 * rebuilds its models. The nested RecyclerView gets its layout manager and adapter once, on
 * inflation. It is visible only while the cell is bound.
 */
package com.garvira.android.components

import android.view.View
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.StoreEpoxyModel

class UserAvatarStripCell(lifecycleOwner: LifecycleOwner, private val config: ReadersListConfig)
  : StoreEpoxyModel<List<UserId>?>(lifecycleOwner, ResourceIds.userAvatarStripCell) {
  init {
    // The Epoxy id comes from the config's string form, so two cells with equal configs share an
    // id.
    id("UserAvatarStripCell", tag.toString());
  }

  override val tag: ReadersListConfig get() = config

  private var epoxyController = InnerEpoxyController(lifecycleOwner)

  override fun bind(view: View) {
    super.bind(view)
    val recyclerView = view.findViewById<RecyclerView>(ViewIds.userAvatarStripRecyclerView)
    recyclerView.visibility = View.VISIBLE
  }

  override fun onViewInflated(view: View) {
    super.onViewInflated(view)
    val recyclerView = view.findViewById<RecyclerView>(ViewIds.userAvatarStripRecyclerView)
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
    return tag.source.filterReaders(state)
  }

  override fun render(readers: List<UserId>?, otherUserIds: List<UserId>?, view: View) {
    // A null reader list becomes an empty strip that holds only the header and footer spacers.
    epoxyController.userIds = readers ?: emptyList()
  }

  override fun shouldSaveViewState(): Boolean {
    return true
  }

  class InnerEpoxyController(
      private val owner: LifecycleOwner
  ) : BaseEpoxyController() {
      /**
       * Ids of the users whose avatars are shown on the component.
       * Setting it rebuilds the models.
       */
      var userIds: List<String> = emptyList()
          set(value) {
              field = value
              requestModelBuild()
          }

      override fun buildModels() {
          // Three users give an 8 header spacer, three pairs of an 8 separator and an avatar, then
          // a 16 footer spacer. Each separator id embeds its user id.
          SizedCell("HeaderSpacer", 8f).addTo(this)
          for (pid in userIds) {
              SizedCell("UserSeparator$pid", 8f).addTo(this)
              UserAvatarItem(owner, pid).addTo(this)
          }
          SizedCell("FooterSpacer", 16f).addTo(this)
      }

      override val recycleChildrenOnDetach: Boolean
          get() = false
  }
}
