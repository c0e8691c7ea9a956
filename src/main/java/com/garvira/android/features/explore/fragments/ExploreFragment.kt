package com.garvira.android.features.explore.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutIds
import app.resources.ViewIds
import com.garvira.android.extensions.getStoreRef
import com.garvira.android.extensions.getUrl
import com.garvira.android.flux.requests.ExploreAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.StoreRef
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.StoreFragment as ConnectedFragment

/**
 * The store tab's start destination and the bookstore-target destination. Its arguments carry a
 * url (shown by WebFragment) or a store ref (none: the home store). A store ref shows StoreFragment
 * once the store id is known, the store's sidebar (NavigationEpoxyController) in the drawer;
 * until then PlainFragment, or EmptyDataFragment while offline.
 */
class ExploreFragment : ConnectedFragment<ExploreFragment.Props>(LayoutIds.appFragmentExplore) {

  data class Props(val storeId: String?, val isOffline: Boolean)

  private val storeRef: StoreRef? get() = arguments?.getStoreRef()
  private val url: String? get() = arguments?.getUrl()

  private val sidebarController by lazy { NavigationEpoxyController(this, requireContext(), storeRef) }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    view.findViewById<RecyclerView>(ViewIds.appExploreSidebar).apply {
      layoutManager = UnpredictiveLinearLayoutManager(view.context)
      adapter = sidebarController.adapter
    }
    url?.let { show(WebFragment.newInstance(it), it) }
  }

  override fun onDestroyView() {
    view?.findViewById<RecyclerView>(ViewIds.appExploreSidebar)?.adapter = null
    super.onDestroyView()
  }

  override fun onStart() {
    super.onStart()
    // A slug or the home store is resolved to a store id by the server.
    if (url == null && storeRef !is StoreRef.Id) store.dispatch(ExploreAction.ResolveStore(storeRef))
  }

  override fun mapStateToProps(state: AppState) = Props(
    storeId = when (val ref = storeRef) {
      is StoreRef.Id -> ref.storeId
      is StoreRef.Slug -> state.explore.storeIdsBySlug[ref.storeSlug]
      null -> state.explore.homeStoreId
    },
    isOffline = state.ui.isOffline,
  )

  override fun render(props: Props, oldProps: Props?) {
    if (url != null) return
    when {
      props.storeId != null -> show(StoreFragment.newInstance(props.storeId), "store:${props.storeId}")
      props.isOffline -> show(EmptyDataFragment(), "empty")
      else -> show(PlainFragment(), "plain")
    }
  }

  /** Replaces the content, unless the same content (by tag) is already shown. */
  private fun show(fragment: Fragment, tag: String) {
    if (childFragmentManager.findFragmentByTag(tag) != null) return
    childFragmentManager.beginTransaction()
      .replace(ViewIds.appExploreContent, fragment, tag)
      .commitAllowingStateLoss()
  }
}
