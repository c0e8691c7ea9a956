/*
 * Unit tests of the app state's helpers: merging and trimming paged lists, deciding whether a form
 * counts as fully downloaded, finding the quote namespace for a reading or posting context, and
 * reading the pruned state back through the app's Gson. Each test builds plain state values and
 * calls a helper on them directly. No store, network or Android runtime is involved, so each
 * assertion depends only on the values built in the test.
 */
package com.garvira.android.flux.states

import com.garvira.android.flux.actions.UIActions
import com.garvira.android.models.Course
import com.garvira.android.models.Form
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Segmentation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StatesTest {

    @Test
    fun aPageGoesAtItsOffsetAndARemovedItemLeavesTheTotal() {
        // A null previous value starts a fresh list; the page goes at offset 0 and the total is
        // recorded as exactly 5.
        val first = merge(null, listOf("a"), 0, "", RelativeCount.eq(5))
        // The page at offset 2 lands after a gap at index 1, and the test expects that gap filled
        // with an empty string so indexes keep matching server offsets.
        val third = merge(first, listOf("c", "d"), 2, "", RelativeCount.eq(5))
        assertEquals(listOf("a", "", "c", "d"), third.items)
        // Removing "c" drops it and moves "d" down, while the exact total falls from 5 to 4; the
        // gap stays. Removing an item that isn't there gives back an equal value.
        assertEquals(PagedData(listOf("a", "", "d"), RelativeCount.eq(4)), third - "c")
        assertEquals(third, third - "x")
    }

    @Test
    fun aFormIsFullyDownloadedWhenEveryAssetItsReaderMayReadIsOnTheDevice() {
        val segmentation = Segmentation(id = "s1", spine = listOf("a1", "a2", "a3"), sampleSpine = listOf("a1"))
        fun state(access: Boolean, assets: Set<String>?) = AppState(
            forms = FormsState(
                objects = mapOf("f1" to Form(id = "f1", access = access)),
                downloadStates = assets?.let { mapOf("f1" to FormsState.DownloadState(assets = mapOf("s1" to it))) }.orEmpty(),
            ),
            segmentations = SegmentationsState(objects = mapOf("s1" to segmentation)),
        )
        // With no download state for the form the answer is null, meaning unknown, not false.
        assertNull(state(true, null).isFormFullyDownloaded("f1"))
        // A reader with access may read the whole spine a1 to a3, so having only a1 and a2 on the
        // device is not enough.
        assertEquals(false, state(true, setOf("a1", "a2")).isFormFullyDownloaded("f1"))
        assertEquals(true, state(true, setOf("a1", "a2", "a3")).isFormFullyDownloaded("f1"))
        // Without access only the sample spine counts, so the single asset a1 is enough.
        assertEquals(true, state(false, setOf("a1")).isFormFullyDownloaded("f1"))
        // Without the segmentation in state the test expects false, not null.
        assertEquals(false, state(true, setOf("a1")).copy(segmentations = SegmentationsState()).isFormFullyDownloaded("f1"))
    }

    @Test
    fun quotesPostedInAContextAreReadInTheContextItIsReadIn() {
        val quote = Quote(id = "q1")
        // Quotes are stored under the namespace of a reading context; the lambda receives that
        // namespace and returns its replacement.
        val quotes = QuotesState().withNs(ReadingContext.Course("c1")) { it.copy(quotesById = mapOf("q1" to quote)) }
        // A posting context for course c1 reads the same namespace as the reading context for c1,
        // while another course sees nothing.
        assertEquals(quote, quotes.ns(PostingContext.Course("c1")).quotesById["q1"])
        assertNull(quotes.ns(ReadingContext.Course("c2")).quotesById["q1"])
        // The null namespace is the one a global post visible to everybody reads from.
        val everybody = QuotesState().withNs(null) { it.copy(quotesById = mapOf("q1" to quote)) }
        assertEquals(quote, everybody.ns(PostingContext.Global(PrivacyValue.EVERYBODY)).quotesById["q1"])
    }

    @Test
    fun thePrunedStateReadsBackAsItWasWritten() {
        val ref = QuoteRef("f1", "s1", 3)
        val state = AppState(
            auth = AuthState(id = "u1", token = "t", continuationAction = UIActions.SetCurrentCourse("c1")),
            users = UsersState(sortedCourses = mapOf("u1" to mapOf(Course.Sort.values().first() to PagedData(listOf("c1"), RelativeCount.eq(1))))),
            forms = FormsState(readingContexts = mapOf("f1" to listOf(ReadingContext.Course("c1"), ReadingContext.Me))),
            quotes = QuotesState().withNs(ReadingContext.Course("c1")) { it.copy(quotesByRef = mapOf(ref to Quote(id = "q1"))) },
        )
        // The state is written and read with the app's own Gson so that its adapters take part in
        // the round trip.
        val gson = app.auth.StatePersistence.buildGson()
        val read = gson.fromJson(gson.toJson(state.pruned), AppState::class.java)
        // The pruned state must equal its own read-back copy, and the test expects pruning to drop
        // the pending continuation action.
        assertEquals(state.pruned, read)
        assertNull(read.auth.continuationAction)
    }
}
