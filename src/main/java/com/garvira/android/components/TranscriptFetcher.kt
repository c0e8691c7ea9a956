/*
 * Polls for a comment's transcript. retry schedules a FetchCommentTranscript dispatch 10 seconds
 * later on the handler. The request's callback calls retry again, so fetching repeats as long as
 * the request keeps invoking that callback. Nothing is fetched until retry is first called.
 */
package com.garvira.android.components

import android.os.Handler
import com.garvira.android.flux.requests.FeedRequests
import com.garvira.android.flux.states.AppState
import tw.geothings.rekotlin.StoreType

internal data class TranscriptFetcher(
    private val feedItemId: String,
    private val commentId: String,
    private val handler: Handler,
    private val store: StoreType<AppState>,
) {
    // Requests the transcript again after a delay; the request retries through this method.
    fun retry() {
        handler.postDelayed(
            {
                scheduleFetch(this)
            },
            10_000L,
        )
    }

    private fun scheduleFetch(fetcher: TranscriptFetcher) {
        fetcher.store.dispatch(
            FeedRequests.FetchCommentTranscript(fetcher.feedItemId, fetcher.commentId) {
                fetcher.retry()
            },
        )
    }
}
