package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.FeedsState
import tw.geothings.rekotlin.Action

/**
 * A feed's pinned item is kept by feed id, and the item itself by its id; a null one unpins. A
 * change of user forgets all.
 */
fun feedsReducer(action: Action, state: AppState): FeedsState {
    val feeds = state.feeds
    return when (action) {
        is FeedRequests.FetchPinnedItem.Success -> {
            val feedId = action.feedType.feedId
            val item = action.pinnedFeedItem ?: return feeds.copy(pinnedFeedItems = feeds.pinnedFeedItems - feedId)
            feeds.copy(
                feedItems = feeds.feedItems + (item.id to item),
                pinnedFeedItems = feeds.pinnedFeedItems + (feedId to item.id),
            )
        }
        is AuthActions.SetAuth -> FeedsState()
        else -> feeds
    }
}
