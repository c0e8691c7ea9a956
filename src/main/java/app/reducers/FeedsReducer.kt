package app.reducers

import com.garvira.android.extensions.overwriteAt
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.CommentActions
import com.garvira.android.flux.actions.FeedActions
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.FeedsState
import tw.geothings.rekotlin.Action

/**
 * Feed items are kept by id. A page of a feed (by FeedType.feedId) or of a feed item's comments
 * is placed at its offset ("" where a page is missing), its count replacing the one held. A deleted
 * item leaves its feed, one fewer. A feed's pinned item is kept by feed id; a null one unpins. A
 * change of user forgets all.
 */
fun feedsReducer(action: Action, state: AppState): FeedsState {
    val feeds = state.feeds
    return when (action) {
        is FeedActions.SetFeed -> {
            val feedId = action.type.feedId
            feeds.copy(
                feedItems = feeds.feedItems + action.items.associateBy { it.id },
                objects = feeds.objects + (feedId to feeds.objects[feedId].overwriteAt(action.items.map { it.id }, action.offset, "")),
                counts = feeds.counts + (feedId to action.count),
            )
        }
        is FeedActions.SetFeedItem -> feeds.copy(feedItems = feeds.feedItems + (action.feedItem.id to action.feedItem))
        is FeedActions.DeleteFeedItem -> {
            val feedId = action.type.feedId
            val held = feeds.objects[feedId]
            val wasListed = held?.contains(action.feedItemId) == true
            feeds.copy(
                feedItems = feeds.feedItems - action.feedItemId,
                objects = if (held == null) feeds.objects else feeds.objects + (feedId to held - action.feedItemId),
                counts = feeds.counts[feedId]?.takeIf { wasListed }?.let { feeds.counts + (feedId to maxOf(it - 1, 0)) } ?: feeds.counts,
                pinnedFeedItems = feeds.pinnedFeedItems.filterValues { it != action.feedItemId },
            )
        }
        is FeedRequests.FetchPinnedItem.Success -> {
            val feedId = action.feedType.feedId
            val item = action.pinnedFeedItem ?: return feeds.copy(pinnedFeedItems = feeds.pinnedFeedItems - feedId)
            feeds.copy(
                feedItems = feeds.feedItems + (item.id to item),
                pinnedFeedItems = feeds.pinnedFeedItems + (feedId to item.id),
            )
        }
        is CommentActions.SetFeedComments -> feeds.copy(
            commentsForFeedItem = feeds.commentsForFeedItem + (action.feedItemId to
                feeds.commentsForFeedItem[action.feedItemId].overwriteAt(action.comments.map { it.id }, action.offset, "")),
            totalCommentsCountForFeedItem = action.count?.let { feeds.totalCommentsCountForFeedItem + (action.feedItemId to it) }
                ?: feeds.totalCommentsCountForFeedItem,
        )
        is CommentActions.SetBatchCommentsCount ->
            feeds.copy(totalCommentsCountForFeedItem = feeds.totalCommentsCountForFeedItem + action.counts)
        is AuthActions.SetAuth -> FeedsState()
        else -> feeds
    }
}
