package com.garvira.android.flux.actions

import com.garvira.android.models.Book
import com.garvira.android.models.HistogramValue
import com.garvira.android.models.Review
import tw.geothings.rekotlin.Action

/** What BooksRequests learnt about books and their reviews. */
object BooksActions {
    data class SetBook(val book: Book) : Action
    data class SetHistogram(val bookId: String, val histogram: List<HistogramValue>) : Action
    /** The current user's review of its book. */
    data class SetMineReview(val review: Review) : Action
    /** A page of the reviews of [bookId] from [offset]. */
    data class SetReviewsForBook(val bookId: String, val offset: Int, val reviews: List<Review>, val count: Int?) : Action
    data class SetReviewsCount(val bookId: String, val count: Int?) : Action
}
