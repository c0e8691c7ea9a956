/*
 * Shows one feed type in a RecyclerView by installing a linear layout manager and the adapter of a
 * FeedEpoxyController built for that feed and owner. It then asks the store for the feed whenever
 * the owner's lifecycle reaches ON_START.
 */
package com.garvira.android.features.feed

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.models.FeedType
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.LifecycleCallbacks

class FeedTabController(
    feedType: FeedType,
    owner: LifecycleOwner,
    recyclerView: RecyclerView
) : LifecycleCallbacks, AppComponent {
    init {
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)

        val controller = FeedEpoxyController(feedType, owner)
        recyclerView.adapter = controller.adapter

        owner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(_owner: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_START) {
                    // This fires on every start, not only the first, so the feed is requested
                    // again after each stop and start.
                    store.dispatch(FeedRequests.GetFeed(feedType))
                }
            }
        })
    }
}
