/*
 * Loads reader content: a single asset on demand, every asset of a segmentation's spine in the
 * background, and pages of sentence search results. The two asset requests run on GlobalScope with
 * the IO dispatcher, fetch through an AssetsClient taken from Koin, and dispatch
 * ReaderActions.SetAsset for each asset they get. SearchSentences queries within the reader's
 * current form and dispatches its Success action on both success and failure, with empty results
 * on failure.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import app.auth.AppDependencies
import asset.Asset
import asset.AssetsClient
import retrofit2.Call
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.extensions.loadFormThumbnail
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.Segmentation
import com.garvira.android.models.SentenceSearchResult
import tw.geothings.rekotlin.Action
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import okhttp3.Headers

object ReaderRequests {

  class FetchAsset(
    val assetId: String,
    val segmentationId: String,
    val formId: String,
  ): AsyncAction<Asset?>() {

    /**
     * Resolved from Koin on every access rather than held in a field.
     */
    private val assetsClient: AssetsClient get() = getKoin().get()

    override val coroutineScope: CoroutineScope get() =
      GlobalScope + Dispatchers.IO

    override suspend fun run(
      dispatch: (Action) -> Unit,
      state: AppState
    ): Result<Asset?> {
      val segmentation = state.segmentations.objects[segmentationId]
      val asset = state.reader.assets[assetId]
      // The request fails if the segmentation is not in state or the reader's current form is not
      // formId, so an asset for a form the reader is not showing is neither fetched nor stored.
      if (segmentation == null || state.reader.formId != formId) {
        return Result.failure(IllegalStateException())
      }

      // An asset already in state is returned as is, with no network call and no dispatch.
      if (asset != null) {
        return Result.success(asset)
      }

      // A non-null result is stored through SetAsset before being returned; a null result becomes
      // success(null) with nothing dispatched.
      return try {
        Result.success(
          assetsClient.fetchAsset(
            assetId,
            segmentationId,
            formId,
            priority = AssetsService.Priority.FOREGROUND
          )?.also {
            dispatch(
              ReaderActions.SetAsset(
                asset = it,
                segmentation = segmentation,
                null,
              )
            )
          }
        )
      } catch (e: Throwable) {
        // Every throwable, cancellation included, is turned into a failure instead of propagating.
        Result.failure(e)
      }
    }

  }

  class FetchAllAssets(
    private val segmentation: Segmentation,
    val formId: String,
    private val sample: Boolean
  ): AsyncAction<Unit>() {

    private val assetsClient: AssetsClient get() = getKoin().get()

    override val coroutineScope: CoroutineScope get() =
      GlobalScope + Dispatchers.IO

    override suspend fun run(
      dispatch: (Action) -> Unit,
      state: AppState
    ): Result<Unit> {
      // If the chosen spine is null, the forEach below is skipped and no fetches are launched.
      val assetIds = when {
        sample -> segmentation.sampleSpine
        else -> segmentation.spine
      }

      // Each asset is fetched in its own background coroutine
      assetIds?.forEach { assetId ->
        coroutineScope.launch {
          try {
            // This does not consult state.reader.assets, so assets that are already loaded are
            // requested again, at background priority.
            assetsClient.fetchAsset(
              assetId,
              segmentation.id,
              formId,
              priority = AssetsService.Priority.BACKGROUND
            )?.let { dispatch(ReaderActions.SetAsset(it, segmentation, null)) }
          } catch (e: Throwable) {
            // A failed background fetch leaves that asset unloaded.
          }
        }
      }

      // The form's thumbnail is prefetched only when the form is present in state.
      state.forms.objects[formId]?.let {
        AppDependencies.imageLoader().loadFormThumbnail(it).fetch()
      }

      // Returns as soon as the fetches are launched, so success does not mean any asset has loaded
      // yet.
      return Result.success(Unit)
    }

  }

  class SearchSentences(
    val query: String,
    val limit: Int = 50,
    val offset: Int = 0
  ): DragonstoneRequest<List<SearchResultItem<SentenceSearchResult>>>() {

    data class Success(
      val results: List<SentenceSearchResult>,
      val offset: Int,
      val totalCount: RelativeCount?
    ): Action

    override fun buildRequestCall(
      client: GarviraApiService
    ): Call<List<SearchResultItem<SentenceSearchResult>>>? {
      // Returns null when the reader has no current form.
      return state.reader.formId?.let { client.searchSentences(query, it, limit, offset) }
    }

    /**
     * A failure is reported as an empty Success with a null count, so listeners get the same
     * action in both cases.
     */
    override fun onFailure(error: Throwable) {
      dispatch(
        Success(
          results = emptyList(),
          offset = offset,
          totalCount = null
        )
      )
    }

    override fun onSuccess(
      result: List<SearchResultItem<SentenceSearchResult>>,
      headers: Headers,
    ) {
      // Offset is echoed back with the page, and the total comes from the relative count response
      // header.
      dispatch(
        Success(
          results = result.map { it.result },
          offset = offset,
          totalCount = headers.xGarviraCountRelative()
        )
      )
    }

  }

}
