package com.garvira.android.flux.states

import com.garvira.android.models.FeedItem

/**
 * Feed items by id. By feed id (FeedType.feedId): the item ids in order, their total and the
 * pinned item. By feed item id: its comment ids and their total.
 */
data class FeedsState(
    val feedItems: Map<String, FeedItem> = emptyMap(),
    val objects: Map<String, List<String>> = emptyMap(),
    val counts: Map<String, Int> = emptyMap(),
    val pinnedFeedItems: Map<String, String> = emptyMap(),
    val commentsForFeedItem: Map<String, List<String>> = emptyMap(),
    val totalCommentsCountForFeedItem: Map<String, Int> = emptyMap(),
)
