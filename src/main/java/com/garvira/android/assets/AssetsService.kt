package com.garvira.android.assets

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import logging.Logger
import asset.Asset

object AssetsService {

    const val ACTION_DOWNLOAD_COMPLETED = "com.garvira.android.assets.DOWNLOAD_COMPLETED"
    const val ACTION_DOWNLOAD_FAILED = "com.garvira.android.assets.DOWNLOAD_FAILED"

    /**
     * Download service events.
     */
    sealed class AssetEvent {

        sealed class Result : AssetEvent() {

            abstract val asset: Asset

            data class Success(override val asset: Asset, val size: Long) : Result()

            data class Failure(override val asset: Asset) : Result()
        }
    }

    /**
     * Asset download state change broadcast receiver.
     */
    class DownloadEventReceiver(private val onEvent: (AssetEvent) -> Unit) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // A missing "asset" extra throws IllegalStateException; a missing "size" yields 0.
                ACTION_DOWNLOAD_COMPLETED -> onEvent(AssetEvent.Result.Success(asset = checkNotNull(intent.getParcelableExtra<Asset>("asset")), size = intent.getLongExtra("size", 0)))
                ACTION_DOWNLOAD_FAILED -> onEvent(AssetEvent.Result.Failure(asset = checkNotNull(intent.getParcelableExtra<Asset>("asset"))))
                else -> Logger.i("Ignoring unexpected action ${intent.action}")
            }
        }
    }

    /**
     * Asset downloader
     */
    private class DownloadWorker {

        private var downloadJob: Job? = null

        private var processing: Deferred<*>? = null

        private suspend fun run(request: DownloadRequest) = coroutineScope {
            downloadJob = launch { download(request) }
            processing?.await()
        }

        /**
         * Download the requested asset and its requirements if necessary.
         */
        private suspend fun download(request: DownloadRequest) {
            // Unlimited capacity is needed because the same coroutine both reads and sends, so a
            // bounded channel could suspend on send with nobody left to drain it.
            val channel = Channel<Asset>(Channel.UNLIMITED)
            val remaining = Ref.IntRef()
            // The root asset seeds the queue so the loop processes it first.
            channel.send(request.asset)
            processRequest(channel, request, remaining)
        }

        private suspend fun processRequest(channel: Channel<Asset>, request: DownloadRequest, remaining: Ref.IntRef) {
            coroutineScope {
                launch {
                    // This loop ends only once the channel is closed, which in turn ends the
                    // surrounding coroutineScope.
                    for (asset in channel) {
                        remaining.element++
                        try {
                            val requirements = fetchRequirements(asset)
                            for (requirement in requirements) {
                                // Requirements always take the group and version of the requested
                                // root asset, not of the asset that listed them.
                                channel.send(Asset(request.asset.group, request.asset.version, requirement, AssetsService.assetPath(request.asset.group, request.asset.version, requirement)))
                            }
                            // If the list is empty that's the last element we need to process
                            if (requirements.none() && remaining.element == 1 && channel.isEmpty) {
                                channel.close()
                            }
                        } finally {
                            // Decrementing in finally keeps the in-flight count balanced even when
                            // fetchRequirements throws.
                            remaining.element--
                        }
                    }
                }
            }
        }
    }
}
