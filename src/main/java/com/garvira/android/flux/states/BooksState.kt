package com.garvira.android.flux.states

import com.garvira.android.models.Book
import com.garvira.android.models.HistogramValue
import com.garvira.android.models.Review

/**
 * Books and reviews by id. For each book: the current user's review id ([mineReviews]), its
 * review ids in order ("" where a page is missing), their total and its rating histogram.
 */
data class BooksState(
    val books: Map<String, Book> = emptyMap(),
    val reviews: Map<String, Review> = emptyMap(),
    val mineReviews: Map<String, String> = emptyMap(),
    val bookReviewIds: Map<String, List<String>> = emptyMap(),
    val reviewCounts: Map<String, Int?> = emptyMap(),
    val histograms: Map<String, List<HistogramValue>> = emptyMap(),
)
