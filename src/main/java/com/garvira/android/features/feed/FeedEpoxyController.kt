package com.garvira.android.features.feed

import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.FeedItemGroup
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.PostToFeedCell
import com.garvira.android.models.FeedType
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.PagedDataSourceFactory
import com.garvira.android.ui.base.PagedListings

/**
 * A feed's list: the "write a post" row where posting is possible, the pinned item, then the
 * feed's items page by page, each as the group of cells FeedCellFactory builds.
 */
class FeedEpoxyController(
    private val feedType: FeedType,
    owner: LifecycleOwner
) : BasePagedEpoxyController<String>(owner), AppComponent {

    override fun buildDataSourceFactory(): PagedDataSourceFactory<String> =
        PagedListings.feedItems(owner, feedType)

    override fun addHeaderModels(modelCount: Int) {
        super.addHeaderModels(modelCount)
        val state = store.state

        // Authors and books have feeds to read, not to post in; posting needs a signed-in user.
        if (state.auth.id != null && feedType !is FeedType.Author && feedType !is FeedType.Book) {
            PostToFeedCell(owner, feedType).addTo(this)
        }

        // The paged items leave the pinned one out, so it is shown here, above them.
        state.feeds.pinnedFeedItems[feedType.feedId]?.let { pinnedId ->
            FeedItemGroup(owner, feedType, pinnedId, state.feeds.feedItems[pinnedId]).addTo(this)
        }
    }

    override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> =
        item?.let { FeedItemGroup(owner, feedType, it, store.state.feeds.feedItems[it]) }
            ?: LoadingCell("FeedItemLoading$currentPosition")
}
