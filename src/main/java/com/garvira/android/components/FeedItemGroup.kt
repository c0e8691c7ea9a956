/*
 * Groups every model FeedCellFactory builds for one feed entry into a single Epoxy group. It is
 * keyed by the feed item id, so the list diffs each entry as one unit.
 */
package com.garvira.android.components

import androidx.lifecycle.LifecycleOwner
import app.resources.ResourceIds
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedType

class FeedItemGroup(
  owner: LifecycleOwner,
  feedType: FeedType,
  feedItemId: String,
  feedItem: FeedItem?,
) : EpoxyModelGroup(
  ResourceIds.feedItemGroup,
  FeedCellFactory.createItems(owner, feedType, feedItemId, feedItem),
) {
  init {
    id("FeedItemCell", feedItemId)
  }
}
