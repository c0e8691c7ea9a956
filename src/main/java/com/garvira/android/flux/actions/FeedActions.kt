package com.garvira.android.flux.actions

import com.garvira.android.models.FeedItem
import com.garvira.android.models.FeedType
import tw.geothings.rekotlin.Action

/** Feeds and their items (FeedRequests). */
object FeedActions {
    /** A page of feed [type] from [offset], out of [count]. */
    data class SetFeed(val type: FeedType, val items: List<FeedItem>, val count: Int, val offset: Int) : Action
    data class SetFeedItem(val feedItem: FeedItem) : Action
    data class DeleteFeedItem(val type: FeedType, val feedItemId: String) : Action
}
