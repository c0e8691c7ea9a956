/*
 * Queues asset download requests into per-priority pools of coroutine workers, each of which
 * fetches an asset, writes it to a temp file behind a length-prefixed password header, writes a
 * sidecar next to it and renames both into place. A pool must be started with startPool before
 * requestAsset can reach it. requestAsset and cancelRequest edit a pool's LinkedList under its
 * lock, and workers poll it under the same lock, waiting on the shared wakeUp object when it is
 * empty. A ".lock" file beside the asset lets concurrent downloads of one asset see each other.
 */
package com.garvira.android.assets

import asset.Asset
import asset.DownloadException
import com.garvira.android.extensions.cancellableCopyTo
import com.garvira.android.extensions.enqueueSuspending
import com.garvira.android.extensions.getGarviraDependencies
import com.garvira.android.extensions.getGarviraPassword
import com.garvira.android.extensions.getGarviraViewport
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import logging.Logger
import od.q_2
import app.analytics.AnalyticsTracker

internal class AssetsService(
    private val api: AssetsApi,
    val eventReporter: AnalyticsTracker,
) {
    /**
     * SupervisorJob keeps one worker's failure from cancelling its siblings; a worker logs an
     * exception from a download and moves on to the next request.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * One pool per priority; startPool replaces any stored pool for that priority, but the
     * replaced pool's workers keep running on their own queue.
     */
    private val pools = mutableMapOf<Priority, WorkerPool>()

    sealed class Command {
        data class DownloadRequest(val asset: Asset, val priority: Priority) : Command()
    }

    enum class Priority {
        /** Downloaded even when another download of the same asset is already running. */
        FOREGROUND,

        /** Skipped when another download of the same asset is already running. */
        BACKGROUND,
    }

    /**
     * Every worker of the new pool receives this same wakeUp object.
     */
    fun startPool(priority: Priority, workerCount: Int, wakeUp: q_2<Unit>) {
        val pool = WorkerPool(priority, workerCount)
        pools[priority] = pool
        pool.start(wakeUp)
    }

    fun requestAsset(asset: Asset, priority: Priority) {
        val request = Command.DownloadRequest(asset, priority)
        // With no started pool for this priority, the request is dropped without notice.
        val pool = pools[priority] ?: return
        synchronized(pool.queue) {
            // Earlier entries for the same asset are removed, so each asset appears once and moves
            // to the back: queue [A, B] plus a request for A becomes [B, A].
            pool.queue.removeAll { it.asset == request.asset }
            pool.queue.addLast(request)
        }
    }

    /**
     * Matching is by asset only, so the request's priority is ignored and every pool is cleared of
     * that asset; a request a worker has already polled keeps downloading.
     */
    fun cancelRequest(request: Command.DownloadRequest) {
        for (pool in pools.values) {
            synchronized(pool.queue) {
                pool.queue.removeAll { it.asset == request.asset }
            }
        }
    }

    inner class DownloadWorker(
        private val name: String,
        private val priority: Priority,
    ) {
        /**
         * Loops until its coroutine is cancelled, either while suspended in wakeUp.receive or
         * through the CancellationException rethrown below.
         */
        suspend fun run(queue: LinkedList<Command.DownloadRequest>, wakeUp: q_2<Unit>) {
            while (true) {
                // LinkedList is not thread-safe, so polling takes the same lock as the writers.
                // On an empty queue the worker waits for the next wake-up signal.
                val request = synchronized(queue) { queue.pollFirst() }
                if (request == null) {
                    wakeUp.receive()
                    continue
                }
                try {
                    tryDownloadAsset(request.asset)
                } catch (e: CancellationException) {
                    // Rethrown so that scope cancellation ends the loop instead of being logged
                    // like an ordinary failure.
                    throw e
                } catch (e: Exception) {
                    eventReporter.logError("asset download failure", e)
                }
            }
        }

        private fun createCall(asset: Asset) = api.download(asset)

        private fun onAssetWritten(file: File) {
            if (verboseLogging) {
                Logger.log("$name: ${file.length()} bytes written")
            }
        }

        /** Downloads the asset and its sidecar, returning the dependencies announced by the response. */
        private suspend fun tryDownloadAsset(asset: Asset): List<String> = withContext(Dispatchers.IO) {
            // These stay null until this call creates them, so the finally block deletes only
            // files this call made.
            var tempFile: File? = null
            var lockFile: File? = null
            var sidecarTempFile: File? = null
            try {
                // Both files must exist for a cache hit; an asset without its sidecar is
                // downloaded again.
                if (asset.file.isFile && asset.sidecarFile.isFile) {
                    if (verboseLogging) {
                        Logger.log("$name: $asset available from cache")
                    }
                    return@withContext emptyList()
                }
                asset.file.parentFile?.mkdirs()
                lockFile = File(asset.file.path + ".lock")
                // createNewFile succeeds for exactly one caller, which makes that caller the lock
                // owner; every other caller gets false.
                if (lockFile.createNewFile()) {
                    // We own the lock: drop any partial leftovers of an earlier attempt
                    for (file in listOf(asset.file, asset.sidecarFile)) {
                        if (file.isFile) {
                            file.delete()
                        }
                    }
                } else {
                    // The lock belongs to another download, so it is not ours to delete
                    lockFile = null
                    if (verboseLogging) {
                        Logger.log("$name: $asset already being downloaded")
                    }
                    // A FOREGROUND worker goes on and downloads in parallel into its own temp
                    // file, and its renames at the end replace whatever the other download put in
                    // place.
                    if (priority == Priority.BACKGROUND) {
                        return@withContext emptyList()
                    }
                }

                if (verboseLogging) {
                    Logger.log("$name: Downloading $asset")
                }
                val response = createCall(asset).enqueueSuspending().await()
                if (!response.f()) {
                    throw DownloadException.HttpError(response.b())
                }
                // Each early failure closes what response.a() returns before throwing, so nothing
                // obtained from the response is left open.
                val password = response.e().getGarviraPassword() ?: run {
                    response.a()?.close()
                    throw DownloadException.MissingPassword()
                }
                val passwordBytes = password.toByteArray()
                if (passwordBytes.isEmpty()) {
                    response.a()?.close()
                    throw DownloadException.EmptyPassword()
                }
                // The length is stored in one header byte, and write(Int) keeps only the low 8
                // bits, so 255 is the largest length that fits; a 10-byte password becomes byte 10
                // followed by those 10 bytes.
                if (passwordBytes.size > 255) {
                    response.a()?.close()
                    throw IllegalStateException("password longer than 255 bytes")
                }
                // The temp file sits in the target's directory so that the later renameTo stays
                // within one file system.
                tempFile = File.createTempFile("asset", ".tmp", asset.file.parentFile)
                val input = response.a()?.byteStream() ?: throw IllegalStateException("response has no body")
                // Both use blocks close their streams even when the copy throws.
                input.use {
                    BufferedOutputStream(FileOutputStream(tempFile)).use { output ->
                        // The asset file starts with the password, prefixed by its length
                        output.write(passwordBytes.size)
                        output.write(passwordBytes)
                        input.cancellableCopyTo(output)
                        output.flush()
                    }
                }
                onAssetWritten(tempFile)

                val sidecar = AssetSidecar(response.e().getGarviraViewport())
                sidecarTempFile = File.createTempFile("sidecar", ".tmp", asset.file.parentFile)
                sidecar.writeTo(sidecarTempFile)
                // Last chance to be cancelled before the files are moved into place
                yield()

                // Renaming comes only after both temp files are complete, so asset.file and the
                // sidecar never appear half-written.
                tempFile.renameTo(asset.file)
                sidecarTempFile.renameTo(asset.sidecarFile)
                if (verboseLogging) {
                    Logger.log("$name: Downloaded $asset")
                }
                // A missing dependency list from the response becomes an empty list.
                response.e().getGarviraDependencies() ?: emptyList()
            } finally {
                // lockFile is non-null only when this call created the lock, so a lock held by
                // another download is never deleted here.
                if (lockFile != null) {
                    try {
                        lockFile.delete()
                    } catch (e: Throwable) {
                        eventReporter.logError("lock asset file deletion failure", e)
                    }
                }
                // Runs on success and failure alike; after successful renames the temp paths no
                // longer exist and these deletes find nothing.
                try {
                    tempFile?.delete()
                    sidecarTempFile?.delete()
                } catch (e: Throwable) {
                    eventReporter.logError("temp asset file deletion failure", e)
                }
            }
        }
    }

    inner class WorkerPool(
        private val priority: Priority,
        private val workerCount: Int,
    ) {
        /**
         * Guarded by synchronizing on the queue itself, in requestAsset, cancelRequest and
         * DownloadWorker.run.
         */
        val queue = LinkedList<Command.DownloadRequest>()

        fun start(wakeUp: q_2<Unit>) {
            // Workers get names such as "FOREGROUND-0", which appear in the verbose log lines.
            repeat(workerCount) { index ->
                val worker = DownloadWorker("$priority-$index", priority)
                scope.launch {
                    worker.run(queue, wakeUp)
                }
            }
        }
    }

    companion object {
        /**
         * Guards every verbose Logger.log call in the workers; while it is false those branches
         * are skipped.
         */
        private val verboseLogging = false
    }
}
