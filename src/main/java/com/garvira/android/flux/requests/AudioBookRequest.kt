/*
 * Holds the async actions for the audiobook player: fetching one audio asset on demand, queuing a
 * listening ping for offline delivery, and prefetching every asset in a segmentation's spine. Each
 * action reads AppState to decide whether to act. Both fetches share one download rule: they are
 * skipped when the player is set to Wi-Fi only, the device is off Wi-Fi and the form is not fully
 * downloaded. Fetched assets go back to the store through AudioBookPlayerActions.SetAsset, so
 * player state fills in as downloads finish.
 */
package com.garvira.android.flux.requests

import asset.Asset
import asset.AssetsClient
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.loadFormThumbnail
import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AudioPing
import com.garvira.android.models.Segmentation
import app.auth.AppDependencies
import tw.geothings.rekotlin.Action
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus

object AudioBookRequest {
    class FetchAsset(val assetId: String, val segmentationId: String, val formId: String) :
        AsyncAction<Asset?>() {
        private val assetsClient: AssetsClient
            get() = getKoin().get()

        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<Asset?> {
            // A null from isFormFullyDownloaded counts as not downloaded. A blocked fetch yields
            // success(null), not an error.
            if (state.audioBookPlayer.downloadOnlyOnWify && !state.ui.isOnWifi && state.isFormFullyDownloaded(
                    formId
                ) != true
            ) {
                return Result.success(null)
            }
            val segmentation = state.segmentations.objects[segmentationId]
            var asset =
                state.audioBookPlayer.assets[assetId]
            // Fails with IllegalStateException when the segmentation is unknown or the player is
            // on a different form than the one requested.
            if (segmentation != null && state.audioBookPlayer.formId == formId) {
                // An asset already in player state is returned with no network fetch and no
                // dispatch.
                if (asset != null) {
                    return Result.success(asset)
                }
                asset =
                    assetsClient.fetchAsset(
                        assetId,
                        segmentationId,
                        formId,
                        AssetsService.Priority.FOREGROUND,
                    )
                // A null fetch result is returned as success(null) without dispatching anything.
                asset?.let {
                    dispatch(
                        AudioBookPlayerActions.SetAsset(it, segmentation, null),
                    )
                }
                return Result.success(asset)
            } else {
                return Result.failure(IllegalStateException())
            }
        }
    }

    class PostPing(val ping: AudioPing) : AsyncAction<Unit>() {
        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<Unit> {
            // Pings are queued only when suId is null. Otherwise nothing is sent and the action
            // still succeeds.
            if (state.auth.suId == null) {
                // The segmentation id, form id and session identifier must all be set, or the ping
                // is dropped without error.
                state.audioBookPlayer.segmentationId?.let {
                    state.audioBookPlayer.formId?.let { formId ->
                        state.audioBookPlayer.sessionIdentifier?.let { sessionIdentifier ->
                            dispatch(
                                OfflineActions.Enqueue(
                                    SegmentationsRequests.PostAudioPlayerPing.Params(
                                        formId,
                                        it,
                                        ping,
                                        sessionIdentifier,
                                    ),
                                ),
                            )
                        }
                    }
                }
            }
            return Result.success(Unit)
        }
    }

    class FetchAllAsset(
        val segmentation: Segmentation,
        val formId: String,
        private val sample: Boolean,
    ) :
        AsyncAction<Unit>() {
        private val assetsClient: AssetsClient
            get() = getKoin().get()

        // A new scope on every access
        override val coroutineScope: CoroutineScope
            get() = GlobalScope + Dispatchers.Main

        override suspend fun run(dispatch: (Action) -> Unit, state: AppState): Result<Unit> {
            // The inverse of FetchAsset's check: downloads go ahead unless the Wi-Fi-only rule
            // blocks them.
            if (!state.audioBookPlayer.downloadOnlyOnWify || state.ui.isOnWifi || state.isFormFullyDownloaded(
                    formId
                ) == true
            ) {
                // sample selects the sample spine. If the chosen spine is null, no assets are
                // fetched.
                val assets = if (sample) segmentation.sampleSpine else segmentation.spine
                assets?.let {
                    // Each asset gets its own background-priority coroutine. run returns success
                    // before any download ends, awaitCompletion does not wait for them, and their
                    // failures never reach the result.
                    assets.forEach { assetId ->
                        coroutineScope.launch {
                            val asset =
                                assetsClient.fetchAsset(
                                    assetId,
                                    segmentation.id,
                                    formId,
                                    AssetsService.Priority.BACKGROUND_AUDIO,
                                )
                            asset?.let {
                                dispatch(
                                    AudioBookPlayerActions.SetAsset(
                                        it,
                                        segmentation,
                                        null,
                                    ),
                                )
                            }
                        }
                    }
                }
                // The form thumbnail is fetched as well, but only when the form is present in
                // state.
                state.forms.objects.get(formId)?.let { form ->
                    AppDependencies.requireUserSession().loadFormThumbnail(form).fetch()
                }
            }
            return Result.success(Unit)
        }
    }
}
