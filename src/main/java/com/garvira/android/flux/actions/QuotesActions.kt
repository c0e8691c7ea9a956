package com.garvira.android.flux.actions

import com.garvira.android.models.Quote
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserHighlight
import tw.geothings.rekotlin.Action

/** What QuotesRequests learnt about quotes, in [readingContext]. */
object QuotesActions {
    /** [quotes], filed under form [formId] and segmentation [segmentationId] when given. */
    data class UpdateQuotes(val formId: String?, val segmentationId: String?, val quotes: List<Quote>, val readingContext: ReadingContext?) : Action
    data class SetBackgrounds(val backgrounds: List<String>) : Action
    /** Annotation count by quote id. */
    data class UpdateAnnotationCounts(val counts: Map<String, Int>, val readingContext: ReadingContext?) : Action
    /** A page of the annotations of [quoteId] from [offset]. */
    data class UpdateAnnotationsForQuote(val quoteId: String, val readingContext: ReadingContext?, val annotationIds: List<String>, val offset: Int, val totalCount: Int?) : Action
    /** Highlight count by quote id. */
    data class UpdateHighlightCounts(val counts: Map<String, Int>, val readingContext: ReadingContext?) : Action
    data class UpdateHighlightsForQuote(val quoteId: String, val highlights: List<UserHighlight>, val readingContext: ReadingContext?) : Action
}
