/*
 * Defines the network requests for books and their reviews, each a DragonstoneRequest subclass.
 * buildRequestCall turns the constructor arguments into a Retrofit Call on GarviraApiService, and
 * onSuccess turns the response into dispatched actions. Many success handlers dispatch further
 * requests for forms, users, the caller's own review, counts and reactions, so one user action can
 * set off several network calls. Classes that implement ReportedAction also build an analytics
 * event from AppState, attaching metadata for the book's first available form when that form is
 * already in state.
 */
package com.garvira.android.flux.requests

import app.analytics.Action.MapAction
import app.analytics.formMetadata
import app.api.GarviraApiService
import retrofit2.Call
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.xGarviraCount
import com.garvira.android.flux.actions.BooksActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Book
import com.garvira.android.models.HistogramValue
import com.garvira.android.models.RawUserContent
import com.garvira.android.models.Review
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.Model
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.ReviewBody
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import com.google.gson.Gson
import app.resources.StringIds
import tw.geothings.rekotlin.Action

object BooksRequests {

    /**
     * Loads one book. When fetchForm is true, it also loads the book's first available form.
     */
    class Fetch(
        private val bookId: String,
        private val fetchForm: Boolean = false
    ) : DragonstoneRequest<Book>() {

        override fun buildRequestCall(client: GarviraApiService): Call<Book> {
            return client.getBook(bookId)
        }

        override fun onSuccess(result: Book, headers: Headers) {
            // The book is stored before the form fetch is dispatched. The form request is skipped
            // when fetchForm is false or the book has no available form.
            dispatch(BooksActions.SetBook(result))
            val formId = result.forms?.firstFormAvailable
            if (fetchForm && formId != null) {
                dispatch(FormsRequests.Fetch(formId))
            }
        }

    }

    /**
     * Fetches many books in one call by sending a JSON array of Batch GET entries. For example,
     * ids ["a","b"] become two entries for /books/a and /books/b.
     */
    class BatchFetch(private val bookIds: List<String>) : DragonstoneRequest<List<BatchResponseItem<Book>>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Book>>>? {
            // An empty id list gives a null call instead of a request with an empty array.
            return if (bookIds.isNotEmpty()) {
                val body = Gson().toJson(bookIds.map { Batch("GET", "/books/$it") })
                client.batchFetchBooks(RequestBody.create(MediaType.parse("application/json"), body))
            } else {
                null
            }
        }

        override fun onSuccess(result: List<BatchResponseItem<Book>>, headers: Headers) {
            // Items without a body are dropped, so Success may hold fewer books than there were
            // ids.
            val books = result.mapNotNull { it.body }
            dispatch(Success(books))
            // The follow-up form batch covers only books that have an available form, and it is
            // dispatched even when that list is empty.
            dispatch(FormsRequests.BatchFetch(books.mapNotNull { it.forms?.firstFormAvailable }))
        }

        data class Success(val books: List<Book>) : Action
    }

    /**
     * Fetches histogram values for a book, passing size to the API unchanged, and stores them
     * under bookId.
     */
    class Histogram(
        private val bookId: String,
        private val size: Int
    ) : DragonstoneRequest<List<HistogramValue>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<HistogramValue>> {
            return client.getBookHistogram(bookId, size)
        }

        override fun onSuccess(result: List<HistogramValue>, headers: Headers) {
            dispatch(BooksActions.SetHistogram(bookId, result))
        }
    }

    class PostRatingReview(
        private val bookId: String,
        private val rating: Int,
        private val ratingId: String?
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {

        /**
         * The metadata is null when the book, its form id or the form object is not in state.
         */
        override fun analyticsEvent(state: AppState): MapAction {
            val formId = state.books.books[bookId]?.forms?.firstFormAvailable
            return MapAction("Set Book Rating", formId?.let { state.forms.objects[it] }?.let { formMetadata(it) })
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            // A null ratingId creates a new review for the book. Otherwise the existing review is
            // updated by its own id, and bookId is not used.
            return if (ratingId == null) {
                client.createBookReview(bookId, ReviewBody(rating))
            } else {
                client.updateReview(ratingId, ReviewBody(rating))
            }
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.reviewSaved)))
            // The book and the caller's own review are refetched so that state matches the server
            // after the save.
            dispatch(Fetch(bookId))
            dispatch(FetchMineReview(bookId))
        }

        override fun onFailure(error: Throwable) {
            // The base failure handling runs first, and the failure toast is shown after it.
            super.onFailure(error)
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.reviewSaveFailed)))
        }
    }

    /**
     * Creates or updates a full review. Unlike PostRatingReview, it may carry a title, text
     * content and reactions.
     */
    class PostReview(
        private val bookId: String,
        private val rating: Int,
        private val title: String? = null,
        private val content: String? = null,
        private val reactions: List<String>? = null,
        private val reviewId: String? = null
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState): MapAction {
            // update is "True" when state already holds the caller's review for this book at the
            // moment the event is built.
            val extra = mapOf("update" to if (state.books.mineReviews[bookId] != null) "True" else "False")
            val formId = state.books.books[bookId]?.forms?.firstFormAvailable
            return MapAction(
                "Add Book Review",
                extra + (formId?.let { state.forms.objects[it] }?.let { formMetadata(it) } ?: mapOf())
            )
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            // Blank content such as "   " becomes null, so no text content is sent. The title is
            // passed through without this check.
            val sanitizedContentText = content?.let { if (it.isBlank()) null else it }
            val body = ReviewBody(rating, title, sanitizedContentText?.let { RawUserContent.Text(it) }, reactions)
            return if (reviewId == null) {
                client.createBookReview(bookId, body)
            } else {
                client.updateReview(reviewId, body)
            }
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.reviewSaved)))
            dispatch(Fetch(bookId))
            dispatch(FetchMineReview(bookId))
            // Beyond what PostRatingReview refreshes, this also refreshes the review count and the
            // book's reactions.
            dispatch(FetchReviewsCount(bookId))

            dispatch(ReactionsRequests.Fetch(Model.BOOKS, bookId, null))
        }

        override fun onFailure(error: Throwable) {
            super.onFailure(error)
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.reviewSaveFailed)))
        }
    }

    /**
     * 404 responses are listed as unreported for this request.
     */
    @RequestAction.Unreported(httpCodes = [404])
    class FetchMineReview(private val bookId: String) : DragonstoneRequest<Review>() {

        override fun buildRequestCall(client: GarviraApiService): Call<Review> {
            return client.getMyBookReview(bookId)
        }

        override fun onSuccess(result: Review, headers: Headers) {
            dispatch(BooksActions.SetMineReview(result))
        }
    }

    /**
     * Loads one page of reviews. With the defaults it loads up to 100 reviews starting at offset
     * 0.
     */
    class FetchReviewsForBook(
        private val bookId: String,
        val offset: Int = 0,
        private val limit: Int = 100
    ): DragonstoneRequest<List<Review>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<Review>> {
            return client.getBookReviews(bookId, limit, offset)
        }

        override fun onSuccess(result: List<Review>, headers: Headers) {
            // The page is stored together with its offset and the total count read from the
            // response header.
            dispatch(BooksActions.SetReviewsForBook(bookId, offset, result, headers.xGarviraCount()))
            // The authors of the page are batch-fetched. Duplicate user ids are not removed here.
            dispatch(UserRequests.BatchFetch(result.map { it.userId }.toList()))
        }
    }

    class BatchFetchReviews(
        private val reviewIds: List<String>
    ): DragonstoneRequest<List<BatchResponseItem<Review>>>() {
        /**
         * Uses the same batch pattern as BatchFetch: one GET entry per review id, and a null call
         * for an empty list.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Review>>>? {
            return if (reviewIds.isNotEmpty()) {
                val body = Gson().toJson(reviewIds.map { Batch("GET", "/reviews/$it") })
                client.batchFetchReviews(RequestBody.create(MediaType.parse("application/json"), body))
            } else {
                null
            }
        }

        override fun onSuccess(result: List<BatchResponseItem<Review>>, headers: Headers) {
            dispatch(Success(result.mapNotNull { it.body }))
        }

        data class Success(val reviews: List<Review>) : Action
    }

    /**
     * The response has no body, so only the headers overload of onSuccess is overridden. The count
     * comes from the header.
     */
    class FetchReviewsCount(private val bookId: String) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: GarviraApiService): Call<Void> {
            return client.checkBookReviews(bookId)
        }

        override fun onSuccess(headers: Headers) {
            dispatch(BooksActions.SetReviewsCount(bookId, headers.xGarviraCount()))
        }
    }

    /**
     * The server call uses only bookId. reviewId and userId are carried into the Success action
     * for local state.
     */
    class DeleteReview(
        private val bookId: String,
        private val reviewId: String,
        private val userId: String,
        private val showToast: Boolean
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {

        override fun analyticsEvent(state: AppState): MapAction {
            val formId = state.books.books[bookId]?.forms?.firstFormAvailable
            return MapAction("Delete Book Review", formId?.let { state.forms.objects[it] }?.let { formMetadata(it) })
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            return client.deleteMyBookReview(bookId)
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // Success is dispatched before the book refetch, and the toast appears only when
            // showToast is true.
            dispatch(Success(bookId, reviewId, userId))
            dispatch(Fetch(bookId))
            if (showToast) {
                dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.reviewDeleted)))
            }
        }

        data class Success(val bookId: String, val reviewId: String, val userId: String) : Action
    }

}
