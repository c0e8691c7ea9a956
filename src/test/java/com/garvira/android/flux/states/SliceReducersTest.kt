/*
 * Tests three slice reducers directly. Each test defines an after extension that runs one reducer
 * and replaces only that slice of a default AppState, then chains actions through it. The tests
 * cover annotation lists keyed by reading context, recent queries and paged search results, and
 * how an audio-book player opened after its segmentation was fetched reports playback.
 */
package com.garvira.android.flux.states

import app.reducers.audioBookPlayerReducer
import app.reducers.quotesReducer
import app.reducers.searchReducer
import com.garvira.android.flux.actions.AnnotationsActions
import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.QuotesActions
import com.garvira.android.flux.actions.SearchActions
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.models.PostedAnnotation
import com.garvira.android.models.PostingContext
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.Segmentation
import com.garvira.android.models.Shelf
import org.junit.Assert.assertEquals
import org.junit.Test
import tw.geothings.rekotlin.Action

class SliceReducersTest {

    @Test
    fun aPostedAnnotationTakesThePlaceOfItsLocalIdAndCountsOnce() {
        val course = ReadingContext.Course("c1")
        fun AppState.after(action: Action) = copy(quotes = quotesReducer(action, this))
        // Course c1 starts with q1 holding a1 and local-1. Posting a2 with local id local-1 should
        // replace it in place, while posting a3 without a local id appends.
        val state = AppState()
            .after(QuotesActions.UpdateAnnotationsForQuote("q1", course, listOf("a1", "local-1"), 0, 2))
            .after(AnnotationsActions.PostAnnotation("q1", PostedAnnotation(id = "a2"), PostingContext.Course("c1"), "local-1"))
            .after(AnnotationsActions.PostAnnotation("q1", PostedAnnotation(id = "a3"), PostingContext.Course("c1")))
        val ns = state.quotes.ns(course)
        assertEquals(listOf("a1", "a2", "a3"), ns.annotationsForQuote["q1"])
        // The count of 3 equals the three ids in the list, so the post that replaced local-1 did
        // not add a fourth.
        assertEquals(3, ns.annotationCountsById["q1"])
        // Only course c1 was touched; the Everybody context keeps an empty map.
        assertEquals(emptyMap<String, List<String>>(), state.quotes.ns(ReadingContext.Everybody).annotationsForQuote)
    }

    @Test
    fun recentQueriesAreNewestFirstOnceAndPagesOfResultsFollowEachOther() {
        fun AppState.after(action: Action) = copy(search = searchReducer(action, this))
        val shelf = { id: String -> SearchResultItem(id, Shelf(id = id)) }
        // Adding "a", "b" and then "a" again leaves "a" once at the front. The second page of
        // shelves starts at offset 2, right after the two items of the first page.
        val state = AppState()
            .after(SearchActions.AddRecentQuery("a")).after(SearchActions.AddRecentQuery("b")).after(SearchActions.AddRecentQuery("a"))
            .after(SearchActions.SetShelves("a", listOf(shelf("s1"), shelf("s2")), 0, RelativeCount.eq(3)))
            .after(SearchActions.SetShelves("a", listOf(shelf("s3")), 2, RelativeCount.eq(3)))
        assertEquals(listOf("a", "b"), state.search.recentQueries)
        assertEquals(listOf("s1", "s2", "s3"), state.search.shelves["a"]?.items?.map { it.id })
        // ClearResults removes the query's entry entirely rather than leaving an empty page.
        assertEquals(null, state.after(SearchActions.ClearResults("a")).search.shelves["a"])
    }

    @Test
    fun theServicesReportShowsPlayingWhenTheFormsSegmentationCameBeforeOpen() {
        fun AppState.after(action: Action) = copy(audioBookPlayer = audioBookPlayerReducer(action, this))
        // The segmentation s4 is fetched before the player is opened for form f4. Playback then
        // reports PLAYING for s4, and both the status and the segmentation id must appear in the
        // player state.
        val state = AppState()
            .after(SegmentationsRequests.Fetch.Success("f4", Segmentation(id = "s4")))
            .after(AudioBookPlayerActions.Open("f4", null, null))
            .after(AudioBookPlayerActions.SetPlayback("s4", AudioBookPlayerState.Status.PLAYING, 0, 0, 1_000, null, "f4"))
        assertEquals(AudioBookPlayerState.Status.PLAYING, state.audioBookPlayer.status)
        assertEquals("s4", state.audioBookPlayer.segmentationId)
    }
}
