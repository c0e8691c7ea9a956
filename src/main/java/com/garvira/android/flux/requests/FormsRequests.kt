/*
 * Groups the app's form network requests as nested classes of one object, each extending
 * DragonstoneRequest with its response type. Each class builds a Retrofit call from
 * GarviraApiService in buildRequestCall, and most react in onSuccess or onFailure by dispatching
 * rekotlin actions or further requests. Several return null from buildRequestCall instead of a
 * call when an input is missing: a blank id, an empty id list, no signed-in user id, a non-admin
 * user or a null ISBN. Purchase and upload classes also implement ReportedAction, building an
 * analytics event from AppState. The purchase and confirm classes take a FormCheckout, the same
 * type the checkout request fetches, and copy its price and recipients into their params.
 */
package com.garvira.android.flux.requests

import com.google.gson.Gson
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.xGarviraCount
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.FormCheckout
import com.garvira.android.models.Price
import com.garvira.android.models.PurchaseParams
import com.garvira.android.models.PurchaserInfo
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Shelf
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.CommandeerBody
import com.garvira.android.network.models.FormRecommendation
import com.garvira.android.network.models.FormUpdate
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.UploadArticleBody
import tw.geothings.rekotlin.Action
import java.io.File
import kotlinx.coroutines.channels.ReceiveChannel
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.apache.commons.io.FilenameUtils
import retrofit2.Call
import app.resources.StringIds
import app.api.GarviraApiService
import app.api.FileRequestBody
import app.analytics.Action as AnalyticsEvent
import app.analytics.formMetadata

object FormsRequests {

  /**
   * Loads one form by id, and when fetchBook is set also requests the book, its review count and
   * the signed-in user's review.
   */
  class Fetch(
    private val formId: String,
    private val fetchBook: Boolean = false
  ) : DragonstoneRequest<Form>() {

    data class Success(val form: Form): Action

    override fun buildRequestCall(client: GarviraApiService): Call<Form>? {
      // A blank or whitespace-only id returns null, so getForm is never called with it.
      if (formId.isBlank()) return null
      return client.getForm(formId)
    }

    override fun onSuccess(result: Form, headers: Headers) {
      dispatch(Success(result))
      // The book requests use result.book.id from the response, so they are sent only after the
      // form arrives, and Success is dispatched before them.
      if (fetchBook) {
        dispatch(BooksRequests.Fetch(result.book.id))
        dispatch(BooksRequests.FetchReviewsCount(result.book.id))
        dispatch(BooksRequests.FetchMineReview(result.book.id))
      }
    }

  }

  /**
   * Fetches many forms in one HTTP call by posting a JSON array of GET sub-requests, one per id.
   */
  class BatchFetch(private val formIds: List<String>) : DragonstoneRequest<List<BatchResponseItem<Form>>>() {

    data class Success(val forms: List<Form>) : Action

    override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Form>>>? {
      if (formIds.isEmpty()) return null

      // Each id becomes a Batch for "/forms/<id>"; ids ["a","b"] give entries for "/forms/a" and
      // "/forms/b", serialized with Gson as the request body.
      val batches = formIds.map {formId ->
        Batch(method = "GET",path = "/forms/$formId")
      }
      val requestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(batches))
      return client.batchFetchForms(requestBody)
    }

    override fun onSuccess(result: List<BatchResponseItem<Form>>, headers: Headers) {
      // Items with a null body are dropped. With 3 ids and one null body, Success carries 2 forms,
      // and if every body is null nothing is dispatched.
      val results = result.mapNotNull { it.body }
      if (results.isNotEmpty()) dispatch(Success(results))
    }
  }

  /**
   * Changes a form's title; Success echoes the formId and title that were sent, not anything read
   * from the ResponseBody.
   */
  class Update(
    private val formId: String,
    private val title: String? = null
  ) : DragonstoneRequest<ResponseBody>() {

    data class Success(val formId: String, val title: String?) : Action

    override fun buildRequestCall(client: GarviraApiService): Call<ResponseBody>? {
      return client.updateForm(formId, FormUpdate(title))
    }

    /**
     * super.onFailure runs first, then a long snackbar shows the generic error.
     */
    override fun onFailure(error: Throwable) {
      super.onFailure(error)
      dispatch(FeedbackAction.ShowSnackbar(message = StringIds.genericError, duration = FeedbackAction.ShowSnackbar.Duration.Long))
    }

    override fun onSuccess(result: ResponseBody, headers: Headers) {
      dispatch(Success(formId, title))
      dispatch(FeedbackAction.ShowSnackbar(message = StringIds.formUpdated))
    }
  }

  /**
   * Pages through users whose READING shelf holds this form, 50 per page starting at offset 0 by
   * default.
   */
  class FetchReaders(
    val formId: String,
    private val limit: Int = 50,
    private val offset: Int = 0
  ) : DragonstoneRequest<List<HTTPUser.UserResult>>() {

    data class Success(val formId: String, val offset: Int, val readers: List<String>, val totalCount: Int?) : Action

    override fun buildRequestCall(client: GarviraApiService): Call<List<HTTPUser.UserResult>>? {
      return client.getFormsBySlug(formId, Shelf.Slug.READING.value, limit = limit, offset = offset)
    }

    /**
     * User records are requested before Success is dispatched. Success keeps the offset so the
     * page can be placed. totalCount is null when xGarviraCount finds none.
     */
    override fun onSuccess(result: List<HTTPUser.UserResult>, headers: Headers) {
    // The user ids are mapped from result twice, so the batch user fetch and Success carry the
    // same ids in the same order.
    dispatch(UserRequests.BatchFetch( result.map { it.user }))
    dispatch(Success(formId, offset, result.map { it.user }, headers.xGarviraCount()))
    }

  }

  /**
   * Fetches the reading contexts for one form and dispatches them keyed by formId.
   */
  class FetchReadingContexts(val formId: String) : DragonstoneRequest<List<ReadingContext>>() {

    data class Success(val formId: String, val readingContexts: List<ReadingContext>) : Action

    override fun buildRequestCall(client: GarviraApiService): Call<List<ReadingContext>>? {
      return client.getReadingContexts(formId)
    }

    override fun onSuccess(result: List<ReadingContext>, headers: Headers) {
      dispatch(Success(formId, result))
    }

  }

  class FetchRecommendations(val formId: String) : DragonstoneRequest<List<FormRecommendation>>() {

    data class Success(val formId: String, val recommendedFormIds: List<String>) : Action

    override fun buildRequestCall(client: GarviraApiService): Call<List<FormRecommendation>>? {
      // Recommendations are only fetched for admin users
      if (state.currentUser?.admin != true) return null
      return client.getFormRecommendations(formId)
    }

    override fun onSuccess(result: List<FormRecommendation>, headers: Headers) {
      // Only each recommendation's formId is kept, in response order.
      dispatch(Success(formId, result.map { it.formId }))
    }

  }

  /**
   * Creates a form from a local file, calling the PDF or EPUB endpoint depending on the MIME type,
   * and exposes upload progress from the file body.
   */
  class UploadBook(
    file: File,
    private val mimeType: String?,
    filename: String?
  ) : DragonstoneRequest<Form>(), ReportedAction {

    /**
     * The body is built once at construction; a null mimeType gives it no media type.
     */
    private val requestBody = FileRequestBody(file, mimeType?.let { MediaType.parse(it) })
    private val filename = filename

    /**
     * A getter that reads through to the single requestBody, so progress always refers to the body
     * this request uploads.
     */
    val progressChannel: ReceiveChannel<Double> get() = requestBody.getProgress()

    /**
     * The event carries only the file type derived below.
     */
    override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction(
      "Upload Book",
      mapOf(
        "type" to typeAnalyticsName
      )
    )

    /**
     * The value from FilenameUtils.getExtension is lowercased. When it is null or blank, the type falls back
     * to the MIME type: "pdf" for "application/pdf", otherwise "epub".
     */
    private val typeAnalyticsName: String get() {
      // "Notes.EPUB" gives "epub" through the lowercase step. A name with no dot gives an empty
      // extension, which is blank, so it falls back to the MIME type.
      val fileExtension = FilenameUtils.getExtension(filename)?.takeIf { it.isNotBlank() }
        ?: return if (mimeType == "application/pdf") "pdf" else "epub"
      return fileExtension.lowercase()
    }

    /**
     * Only the exact MIME type "application/pdf" selects the PDF endpoint; any other value,
     * including null, goes to the EPUB endpoint.
     */
    override fun buildRequestCall(client: GarviraApiService) = if (mimeType == "application/pdf") {
      // The PDF path needs a filename, since requireNotNull throws when it is null. "Report.pdf"
      // is sent with the name "Report".
      val pdfName = FilenameUtils.removeExtension(requireNotNull(filename))
      client.createFormFromPdf(requestBody, pdfName)
    } else {
      client.createFormFromEpub(requestBody)
    }

  }

  /**
   * Sends a CommandeerBody whose list holds only the signed-in user's id; with no user id no call
   * is built.
   */
  class Commandeer(
    val formId: String
  ) : DragonstoneRequest<Void>() {

    data class Success(val formId: String): Action

    override fun buildRequestCall(client: GarviraApiService): Call<Void>? {
      val currentUserId = this.state.auth.id ?: return null
      return client.commandeerFormPurchase(formId, CommandeerBody(listOf(currentUserId)))
    }

    /**
     * Success is dispatched first, then a fresh Fetch of the same form, which leaves fetchBook at
     * its default of false.
     */
    override fun onSuccess(headers: Headers) {
      dispatch(Success(formId))
      dispatch(Fetch(formId))
    }

  }

  /**
   * Creates a form from a web URL, and the analytics event records that URL.
   */
  class UploadArticle(
    val url: String
  ) : DragonstoneRequest<Form>(), ReportedAction {

    override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction(
      "Save Article",
      mapOf(
        "url" to url
      )
    )

    override fun buildRequestCall(client: GarviraApiService) = client.createFormFromArticle(UploadArticleBody(url))

    override fun onFailure(error: Throwable) {
      // The generic error string is resolved through the app context, because ShowToast is given
      // text rather than a resource id.
      dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.genericError)))
    }

    override fun onSuccess(result: Form, headers: Headers) {
      // The new form is dispatched as the same Fetch.Success action that a plain fetch produces.
      dispatch(Fetch.Success(result))
    }

  }

  /**
   * Requests a checkout for one price key, purchaser and list of recipients; the class defines
   * only the call.
   */
  class CheckoutWithStripe(
    private val formId: String,
    private val priceKey: String,
    private val purchaserKind: String,
    private val purchaserId: String,
    private val recipientIds: List<String>
  ) : DragonstoneRequest<FormCheckout>() {

    override fun buildRequestCall(client: GarviraApiService): Call<FormCheckout>? {
      return client.getStripeCheckout(formId, priceKey, purchaserId, purchaserKind, recipientIds)
    }

  }

  /**
   * The annotation marks HTTP codes 402, 403 and 406 as unreported for this request.
   */
  @RequestAction.Unreported(httpCodes = [402, 403, 406])
  class PurchaseWithStripe(
    private val formId: String,
    private val priceKey: String,
    private val formCheckout: FormCheckout
  ) : DragonstoneRequest<Void>(), ReportedAction {

    override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction(
      "Purchase Book",
      mapOf(
        "method" to "stripe",
        "amount" to formCheckout.price.amount / 100.0,
        "currency" to formCheckout.price.currency,
      ) + (state.forms.objects[formId]?.let { formMetadata(it) } ?: mapOf()),
    )

    override fun buildRequestCall(client: GarviraApiService): Call<Void>? {
      val currentUserId = this.state.auth.id ?: return null
      // Recipients fall back to an empty list when the checkout has none; the price fields are
      // copied unchanged from the checkout.
      val params = PurchaseParams.Stripe(
        priceKey,
        PurchaserInfo.User(currentUserId),
        formCheckout.recipientIds ?: listOf(),
        formCheckout.price.amount,
        formCheckout.price.currency,
        formCheckout.price.credits,
        formCheckout.price.licence,
      )
      return client.purchaseWithStripe(formId, params)
    }

    override fun onSuccess(headers: Headers) {
    }
  }

  /**
   * Builds the same params as the purchase request plus paymentId, and sends them to the confirm
   * endpoint.
   */
  class ConfirmPurchaseWithStripe(
    private val formId: String,
    private val priceKey: String,
    private val formCheckout: FormCheckout,
    private val paymentId: String
  ) : DragonstoneRequest<Void>() {

    override fun buildRequestCall(client: GarviraApiService): Call<Void>? {
      val currentUserId = this.state.auth.id ?: return null
      val params = PurchaseParams.Stripe(
        priceKey,
        PurchaserInfo.User(currentUserId),
        formCheckout.recipientIds ?: listOf(),
        formCheckout.price.amount,
        formCheckout.price.currency,
        formCheckout.price.credits,
        formCheckout.price.licence,
        paymentId
      )
      return client.confirmStripePurchase(formId, params)
    }

    override fun onSuccess(headers: Headers) {
    }

  }

  class RedeemWithPublisherCredits(
    private val formId: String,
    private val price: Price.Store.PublisherCredits
  ) : DragonstoneRequest<Void>(), ReportedAction {

    data class Success(val formId: String, val price: Price.Store.PublisherCredits) : Action

    override fun analyticsEvent(state: AppState): AnalyticsEvent {
      // Remaining credits are the balance minus the price, clamped at 0: a balance of 3 and a
      // price of 5 gives 0. The value is null when there is no current user or no balance in that
      // currency.
      val remainingCredits = state.currentUser?.publisherCredits?.get(price.publisherCurrency)
        ?.let { (it - price.amount).coerceAtLeast(0) }
      return AnalyticsEvent.MapAction(
        "Purchase Book",
        mapOf(
          "method" to "publisher-credits",
          "amount" to price.amount,
          "publisher_currency" to price.publisherCurrency,
          "remaining_credits" to remainingCredits,
        ) + (state.forms.objects[formId]?.let { formMetadata(it) } ?: mapOf()),
      )
    }

    override fun buildRequestCall(client: GarviraApiService): Call<Void>? {
      val currentUserId = this.state.auth.id ?: return null
      val params = PurchaseParams.PublisherCredits(
        price.key,
        price.amount,
        price.publisherCurrency,
        listOf(currentUserId)
      )
      return client.purchaseWithPublisherCredits(formId, params)
    }

    override fun onSuccess(headers: Headers) {
      // ClearForm goes first. The user refetch then reads auth.id again and is skipped if it is
      // null by then; Success comes last.
      dispatch(FormsActions.ClearForm(formId))
      this.state.auth.id?.let { dispatch(UserRequests.Fetch(it)) }
      dispatch(Success(formId, price))
    }

  }

  class RedeemWithSimonSchuster(
    private val formId: String,
    private val price: Price.Store.SimonSchuster
  ) : DragonstoneRequest<Void>(), ReportedAction {

    override fun analyticsEvent(state: AppState): AnalyticsEvent = AnalyticsEvent.MapAction(
      "Purchase Book",
      mapOf(
        "method" to "simonschuster",
      ) + (state.forms.objects[formId]?.let { formMetadata(it) } ?: mapOf()),
    )

    override fun buildRequestCall(client: GarviraApiService): Call<Void>? {
      val currentUserId = this.state.auth.id ?: return null
      // Only the price key and the signed-in user id are sent.
      val params = PurchaseParams.SimonSchuster(price.key, listOf(currentUserId))
      return client.purchaseWithSimonSchuster(formId, params)
    }

    override fun onSuccess(headers: Headers) {
      // On success only ClearForm is dispatched for this form.
      dispatch(FormsActions.ClearForm(formId))
    }

  }

  class RedeemWithMediumEmployee(
    private val formId: String,
    private val price: Price.Store.MediumEmployee
  ) : DragonstoneRequest<Void>(), ReportedAction {

    override fun analyticsEvent(state: AppState): AnalyticsEvent = AnalyticsEvent.MapAction(
      "Purchase Book",
      mapOf(
        "method" to "medium-employee",
      ) + (state.forms.objects[formId]?.let { formMetadata(it) } ?: mapOf()),
    )

    override fun buildRequestCall(client: GarviraApiService): Call<Void>? {
      val currentUserId = this.state.auth.id ?: return null
      // Only the price key and the signed-in user id are sent.
      val params = PurchaseParams.MediumEmployee(price.key, listOf(currentUserId))
      return client.purchaseWithMediumEmployee(formId, params)
    }

    override fun onSuccess(headers: Headers) {
      // On success only ClearForm is dispatched for this form.
      dispatch(FormsActions.ClearForm(formId))
    }

  }

  /**
   * Sends a request for the given form id; no success handling is defined.
   */
  class Request(
    private val formId: String
  ) : DragonstoneRequest<ResponseBody>() {

    override fun buildRequestCall(client: GarviraApiService): Call<ResponseBody>? {
      return client.requestForm(formId)
    }

  }

  class Lookup(
    private val isbn: String?
  ) : DragonstoneRequest<Form>() {

    override fun buildRequestCall(client: GarviraApiService): Call<Form>? {
      // A null isbn yields no call, so no lookup is sent.
      return isbn?.let { client.lookupFormByIsbn(it) }
    }

  }

}
