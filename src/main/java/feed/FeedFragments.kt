package feed

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutIds
import app.resources.ViewIds
import com.garvira.android.features.feed.FeedTabController
import com.garvira.android.models.FeedType
import com.garvira.android.ui.base.CoroutineFragment
import com.google.gson.Gson

/**
 * A feed's list: the home tab's start destination (no arguments: the main feed) and the feed tab
 * of a group, course or book. FeedTabController fills the list and fetches the feed on every start.
 */
class FeedFragments : CoroutineFragment(LayoutIds.fragmentFeed) {

  /** The feed type travels as JSON, through FeedType's own adapter. */
  val feedType: FeedType
    get() = arguments?.getString(ARG_FEED_TYPE)?.let { Gson().fromJson(it, FeedType::class.java) }
      ?: FeedType.Main

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    FeedTabController(feedType, viewLifecycleOwner, view.findViewById<RecyclerView>(ViewIds.feedRecyclerView))
  }

  companion object {
    private const val ARG_FEED_TYPE = "feed_type"

    fun newInstance(feedType: FeedType) = FeedFragments().apply {
      arguments = Bundle().apply { putString(ARG_FEED_TYPE, Gson().toJson(feedType, FeedType::class.java)) }
    }

    fun create(feedType: FeedType) = newInstance(feedType)
  }
}
