package app.reducers

import com.garvira.android.extensions.overwriteAt
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.BooksActions
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.requests.BooksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.BooksState
import tw.geothings.rekotlin.Action

/**
 * SetAuth discards all book state, including reviews and counts. Map additions replace entries
 * with the same key.
 */
fun booksReducer(action: Action, state: AppState): BooksState =
    when (action) {
        is AuthActions.SetAuth -> BooksState()
        is BooksRequests.DeleteReview.Success -> {
            // Drops the review from this book's list and its mine entry. The count decreases but
            // never goes below 0: 1 becomes 0, and a missing count becomes 0.
            state.books.copy(
                mineReviews = state.books.mineReviews - action.bookId,
                bookReviewIds = state.books.bookReviewIds +
                        (action.bookId to (state.books.bookReviewIds[action.bookId]
                            ?.filter { it != action.reviewId } ?: emptyList())),
                reviewCounts = state.books.reviewCounts +
                        (action.bookId to maxOf(
                            state.books.reviewCounts[action.bookId]
                                ?.let { it - 1 } ?: 0, 0
                        ))
            )
        }
        is BooksActions.SetBook -> {
            state.books.copy(books = state.books.books + (action.book.id to action.book))
        }
        is BooksRequests.BatchFetch.Success -> {
            // When a batch repeats an id, the later book wins and replaces any stored one.
            state.books.copy(
                books = state.books.books + action.books.map {
                    it.id to it
                }
            )
        }
        is BooksActions.SetHistogram -> state.books.copy(
            histograms = state.books.histograms + (action.bookId to action.histogram)
        )
        is BooksActions.SetMineReview -> state.books.copy(
            mineReviews = state.books.mineReviews + (action.review.bookId to action.review.id),
            reviews = state.books.reviews + (action.review.id to action.review)
        )
        is BooksActions.SetReviewsForBook -> state.books.copy(
            bookReviewIds = state.books.bookReviewIds + (action.bookId to overwriteAt(
                state.books.bookReviewIds[action.bookId],
                action.reviews.map { it.id },
                action.offset,
                ""
            )),
            reviews = state.books.reviews +
                    action.reviews.map { it.id to it },
            reviewCounts = state.books.reviewCounts + (action.bookId to action.count)
        )
        is BooksRequests.BatchFetchReviews.Success -> state.books.copy(
            reviews = state.books.reviews +
                    action.reviews.map { it.id to it }
        )
        is UsersActions.SetReviews -> state.books.copy(
            reviews = state.books.reviews + action.response.map {
                it.id to it
            }
        )
        is BooksActions.SetReviewsCount -> state.books.copy(
            reviewCounts = state.books.reviewCounts + (action.bookId to action.count)
        )
        else -> state.books
    }
