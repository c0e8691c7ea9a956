/*
 * Downloads form assets in a foreground service, driven by intents that the companion's
 * requestDownload, cancelFormDownloads and cancelAllDownloads send. onStartCommand parses each
 * intent into a Command and records its start ID; downloads go into one of three RequestPools by
 * priority, while cancels purge queued and running work. Each pool's DownloadWorkers wake on a
 * conflated signal, take requests from the shared queue, fetch the asset and every requirement the
 * responses list, and broadcast success or failure locally. Queue, start-ID and notification state
 * live on the main thread, and completeStartIds releases start IDs to stopSelf strictly in arrival
 * order.
 */
package com.garvira.android.assets

import android.app.Notification
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.api.ExponentialBackoffDelay
import app.auth.AppComponent
import app.auth.AppConfig
import app.auth.BuildType
import app.auth.ChannelType
import app.auth.Logger as ServiceLogger
import app.auth.ServiceType
import app.resources.ExtraResourceIds
import app.resources.PluralIds
import app.resources.ViewIds
import archive.ZipUtil
import asset.Asset
import asset.AssetException
import com.garvira.android.extensions.createDeepLinkPendingIntent
import com.garvira.android.extensions.ensureMainThread
import com.garvira.android.extensions.getGarviraDependencies
import com.garvira.android.extensions.getGarviraPassword
import crypto.AssetCipher
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.extensions.removeFirstWhere
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import logging.Logger
import okhttp3.ResponseBody
import org.koin.core.context.GlobalContext
import retrofit2.Call

/**
 * Service that runs while we are downloading assets; processes asset queue.
 */
class AssetsService : Service(), CoroutineScope, AppComponent {

    /**
     * Download service events.
     */
    sealed class AssetEvent {

        /**
         * Outcome of one download request; both variants carry the request's root asset, never one
         * of its requirements.
         */
        sealed class Result : AssetEvent() {

            abstract val asset: Asset

            /**
             * size is the byte length of the file written for the asset, including the password
             * prefix that fetchAsset stores before the body; it is 0 when the file size could not
             * be read or the extra is absent.
             */
            data class Success(override val asset: Asset, val size: Long) : Result()

            data class Failure(override val asset: Asset) : Result()
        }
    }

    /**
     * Asset download state change broadcast receiver.
     */
    class DownloadEventReceiver(private val onEvent: (AssetEvent) -> Unit) : BroadcastReceiver() {
        /**
         * checkNotNull throws IllegalStateException when the asset extra is missing, unlike the
         * receiver from registerCompletionReceiver, which drops such intents. The public action
         * strings equal the private ones used by sendCompleted and sendFailed, so this receiver
         * matches those broadcasts when it is registered for them.
         */
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_DOWNLOAD_COMPLETED -> onEvent(AssetEvent.Result.Success(asset = checkNotNull(intent.getParcelableExtra<Asset>("asset")), size = intent.getLongExtra("size", 0)))
                ACTION_DOWNLOAD_FAILED -> onEvent(AssetEvent.Result.Failure(asset = checkNotNull(intent.getParcelableExtra<Asset>("asset"))))
                else -> Logger.i("Ignoring unexpected action ${intent.action}")
            }
        }
    }

    /**
     * Work runs on the main thread under a SupervisorJob, so one failing child does not cancel the
     * other workers; the getter reads coroutineScope on each access, which is why that property
     * can be declared further down.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + coroutineScope

    override fun onBind(intent: Intent?): IBinder? = TODO()

    override fun onCreate() {
        ensureMainThread()

        if (isDebugBuild) {
            Logger.log("onCreate()")
        }

        super.onCreate()

        // The channel has to exist before startForeground posts a notification on it.
        ChannelType.ASSETS.createNotificationChannel(this)

        startForeground(
            ServiceType.ASSETS_SERVICE.getServiceCode(),
            createNotification()
        )

        // With the companion's numbers this starts 8 foreground workers, 34 background workers and
        // 2 audio workers; each worker holds one request at a time.
        foregroundPool.startWorkers(
            concurrency = foregroundConcurrency,
            coroutineScope = this
        ) { n -> DownloadWorker("Foreground-Worker-$n", Priority.FOREGROUND) }

        backgroundPool.startWorkers(
            concurrency = backgroundConcurrency,
            coroutineScope = this
        ) { n -> DownloadWorker("Background-Worker-$n", Priority.BACKGROUND) }

        backgroundAudioPool.startWorkers(concurrency = 2, coroutineScope = this) { n ->
            DownloadWorker("BackgroundAudio-Worker-$n", Priority.BACKGROUND_AUDIO)
        }
    }

    override fun onDestroy() {
        ensureMainThread()

        if (isDebugBuild) {
            Logger.log("onDestroy()")
        }

        // Pools shut down first: cancelling their subscriptions ends every worker's signal loop,
        // and their queues are cleared without failure broadcasts; only then is the whole scope
        // cancelled.
        foregroundPool.shutdown()
        backgroundPool.shutdown()
        backgroundAudioPool.shutdown()

        coroutineScope.cancel()
        startIdQueue.clear()
        completedStartIds.clear()
        cancelNotification()

        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureMainThread()

        if (isDebugBuild) {
            Logger.log("onStartCommand($intent, $flags, $startId)")
        }

        // Called on every start because all commands arrive through
        // ContextCompat.startForegroundService, and Android requires a service started that way to
        // call startForeground promptly.
        startForeground(
            ServiceType.ASSETS_SERVICE.getServiceCode(),
            createNotification()
        )

        // Outside release builds a start ID seen twice aborts with IllegalStateException.
        if (AppConfig.buildFlavor != BuildType.Release) {
            check(!startIdQueue.contains(startId))
            check(!completedStartIds.contains(startId))
        }

        // Recorded before parsing; completeStartIds later releases it, and only in arrival order.
        startIdQueue.add(startId)

        // A null intent or an unknown action leaves command null and takes the early return below.
        val command = intent?.let { Command.parse(it) }

        if (command == null) {
            eventReporter.logWarning("unexpected assets service command", metadata = mapOf("intent" to intent?.toString()))
            return super.onStartCommand(intent, flags, startId)
        }

        // Downloads are launched because enqueueRequest suspends on the pool signal; both cancel
        // commands finish synchronously and release their own start ID.
        when (command) {
            is Command.DownloadRequest -> launch { enqueueRequest(command, startId) }
            is Command.CancelFormDownloads -> cancelForm(command.formId, startId)
            is Command.CancelAll -> cancelAll(startId)
        }

        // Redraws the title and progress bar with the new start ID counted.
        updateNotification()

        // If the process dies, Android redelivers the intents whose start IDs have not yet been
        // passed to stopSelf.
        return START_REDELIVER_INTENT
    }

    private fun cancelAll(startId: Int) {
        ensureMainThread()

        // The + operators copy the three queues into a new list, so this snapshot survives the
        // clear calls below.
        val queuedRequests = (foregroundPool.requestQueue +
                backgroundPool.requestQueue +
                backgroundAudioPool.requestQueue)

        // Empty all request queues in all pools.
        foregroundPool.requestQueue.clear()
        backgroundPool.requestQueue.clear()
        backgroundAudioPool.requestQueue.clear()

        // Notify components waiting on the queued requests.
        for (request in queuedRequests) {
            if (isDebugBuild) {
                Logger.log("Cancelling queued $request")
            }
            // A CancellationException makes sendFailed skip error reporting but still broadcast
            // the failure.
            sendFailed(request = request, e = CancellationException())
            // Each queued request carries the start IDs of every command merged into it, and all
            // of them are released here.
            completeStartIds(startIds = request.startIds)
        }

        // Cancel the current job of every worker in each pool.
        foregroundPool.cancelJobs()
        // Running requests are not reported here; each worker's run catches the cancellation,
        // broadcasts the failure and releases that request's start IDs itself.
        backgroundPool.cancelJobs()
        backgroundAudioPool.cancelJobs()

        // Allow this service to shut down.
        completeStartIds(setOf(startId))
    }

    private fun cancelForm(formId: String, startId: Int) {
        ensureMainThread()

        // These are the pools' live queues, not copies, so removeAll below edits them in place.
        val pools = listOf(
            foregroundPool.requestQueue,
            backgroundPool.requestQueue,
            backgroundAudioPool.requestQueue
        )

        // Purge queued requests from each pool.
        for (pool in pools) {
            // filter copies the matches first, because removing from the LinkedList while
            // iterating it would throw ConcurrentModificationException.
            val queuedRequests = pool.filter { request ->
                request.asset.formId == formId
            }

            // Dump matching requests in the pool queue.
            pool.removeAll(queuedRequests)

            // Notify components waiting for specific requests.
            for (request in queuedRequests) {
                if (isDebugBuild) {
                    Logger.log("Cancelling queued $request")
                }
                sendFailed(request, CancellationException())
                completeStartIds(request.startIds)
            }
        }

        // Cancel specific requests in the workers.
        for (worker in (foregroundPool.workers +
                backgroundPool.workers +
                backgroundAudioPool.workers)) {
            // Only a worker whose current request belongs to the form cancels; its run loop then
            // reports the failure and releases the start IDs, as in cancelAll.
            worker.cancelIfFormMatches(formId)
        }

        // Allow this service to shut down.
        completeStartIds(setOf(startId))
    }

    /**
     * Uses the same ID as startForeground and updateNotification, so it removes the service's
     * single notification.
     */
    private fun cancelNotification() {
        with(NotificationManagerCompat.from(this)) {
            cancel(ServiceType.ASSETS_SERVICE.getServiceCode())
        }
    }

    private suspend fun enqueueRequest(request: Command.DownloadRequest, startId: Int) {
        ensureMainThread()

        // The notification title's plural count is the size of this set, so two requests for one
        // form count once.
        activeAssetKeys += request.asset.formId

        // Check if we are already in the foreground queue for this asset.
        val foregroundQueue = foregroundPool.requestQueue

        // Duplicates are found by Asset equality and only among queued requests; a request a
        // worker has already taken is no longer in any queue.
        val activeRequestIndex = foregroundQueue.indexOfFirst { queuedRequest ->
            queuedRequest.asset == request.asset
        }

        // Whatever the new request's priority, a match already in the foreground queue absorbs it.
        if (activeRequestIndex >= 0) {
            val activeRequest = foregroundQueue[activeRequestIndex]

            if (isDebugBuild) {
                Logger.log("Reusing $activeRequest for $request")
            }

            // Append to list of start IDs that can shut down when complete.
            foregroundQueue[activeRequestIndex] =
                activeRequest.copy(startIds = activeRequest.startIds + startId)

            // Notify foreground worker that there is a new request in its queue.
            foregroundPool.awaitSignal()

            return
        }

        // A foreground request pulls a matching request out of the background or audio queue,
        // keeping its gathered start IDs, so the asset is downloaded once with foreground
        // capacity.
        if (request.priority == Priority.FOREGROUND) {
            // Move active request into foreground queue as needed.
            val matchingRequest = (backgroundPool.requestQueue.removeFirstWhere { it.asset == request.asset }
                ?: backgroundAudioPool.requestQueue.removeFirstWhere { request.asset == it.asset })

            if (isDebugBuild) {
                if (matchingRequest != null) {
                    Logger.log("Moving $matchingRequest to foreground for $request")
                } else {
                    Logger.log("Adding $request to foreground queue")
                }
            }

            // Enqueue for immediate foreground processing.
            foregroundQueue += matchingRequest?.let { activeRequest ->
                activeRequest.copy(startIds = activeRequest.startIds + startId)
            } ?: request.copy(startIds = request.startIds + startId)
            // Wakes every foreground worker; signals sent before a worker resumes merge into one,
            // which is enough because a worker drains the whole queue per signal.
            foregroundPool.awaitSignal()

            return
        }

        // Otherwise handle the background requests.
        val requestPool = when (request.priority) {
            Priority.BACKGROUND -> backgroundPool
            Priority.BACKGROUND_AUDIO -> backgroundAudioPool
            else -> error("Unexpected request priority ${request.priority}")
        }

        val requestQueue = requestPool.requestQueue

        // Check if we are already in the queue for this asset.
        val existingRequestIndex = requestQueue.indexOfFirst { existingRequest ->
            existingRequest.asset == request.asset
        }

        // Same merge as the foreground case: the new start ID joins the queued request, which
        // keeps its place in line.
        if (existingRequestIndex >= 0) {
            val existingRequest = requestQueue[existingRequestIndex]

            if (isDebugBuild) {
                Logger.log("Reusing $existingRequest for $request")
            }

            // Append to list of start IDs that can shut down when complete.
            requestQueue[existingRequestIndex] =
                existingRequest.copy(startIds = existingRequest.startIds + startId)
        } else {
            // Enqueue for processing.
            if (isDebugBuild) {
                Logger.log("Adding $request to background queue")
            }

            // New requests join the tail and workers take from the head, so within one pool
            // requests start in arrival order.
            requestQueue += request.copy(startIds = request.startIds + startId)
        }

        // Notify worker that there is a new request in its queue.
        requestPool.awaitSignal()
    }

    private fun completeStartIds(startIds: Set<Int>) {
        ensureMainThread()

        if (AppConfig.buildFlavor != BuildType.Release) {
            // Sanity checks to ensure we don't try to finish an
            // unstarted or already-finished request.
            check(startIdQueue.containsAll(startIds))
            check((completedStartIds intersect startIds).isEmpty())
        }

        // Queue completed request IDs.
        completedStartIds += startIds

        // Notify completion for start IDs that are ready to be shut down in the order they were
        // received.
        while (true) {
            // Example: queue [4, 5, 6] and 5 finishes first; 5 waits in completedStartIds while 4
            // blocks the loop. When 4 finishes, both 4 and 5 are stopped and the loop halts at 6.
            val nextStartId = startIdQueue.peek() ?: break

            // Check if the next start ID in the queue is ready to shut down.
            if (completedStartIds.remove(nextStartId)) {
                // Pop it from the queue and shut it down.
                startIdQueue.remove()

                if (isDebugBuild) {
                    Logger.log("Notifying completion for startId=$nextStartId")
                }

                // stopSelf(int) stops the service only for the most recent start ID Android
                // issued; because IDs are released oldest first, that newest ID is passed only
                // after all older ones.
                stopSelf(nextStartId)
            } else {
                // Wait for the next start ID to go in sequence.
                break
            }
        }

        // Progress counts completed IDs still waiting behind an older one, so it moves even when
        // nothing was stopped.
        updateNotification()
    }

    /**
     * Created on the first notification and reused as the content intent of every later one;
     * tapping the notification opens the deep link.
     */
    private val cancelIntent by lazy {
        createDeepLinkPendingIntent(ViewIds.notificationTarget)
    }

    /**
     * Reports a failure of the supervisor job unless it ended by cancellation, as it does in
     * onDestroy.
     */
    private val coroutineScope = SupervisorJob().also { job ->
        job.invokeOnCompletion { cause ->
            if (cause != null && cause !is CancellationException) {
                eventReporter.logError(
                    "coroutinescope job failure",
                    cause,
                    metadata = mapOf("context" to this::class.simpleName)
                )
            }
        }
    }

    private fun sendCompleted(
        request: Command.DownloadRequest
    ) {
        ensureMainThread()

        // The size covers the whole written file; on IOException the error is reported and 0 is
        // sent.
        val size = try {
            request.asset.file.length()
        } catch (e: IOException) {
            eventReporter.logError("get asset size error", e)
            0L
        }

        // Notify application that download has finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent().apply {
            action = DOWNLOAD_COMPLETED_INTENT_ACTION
            putExtra("asset", request.asset)
            putExtra("size", size)
        })
    }

    private fun sendFailed(
        request: Command.DownloadRequest,
        e: Throwable
    ) {
        ensureMainThread()

        // Cancellations come from cancel commands or shutdown rather than errors, so for them only
        // the broadcast is sent.
        if (e !is CancellationException) {
            // Gather extra request details.
            var extras = eventMetadata(request.asset)

            // Gather as much failure information as we can.
            val msg = when (e) {
                is AssetException.CauseException -> "corrupt asset data"
                is AssetException.HttpException -> {
                    // Only HTTP failures add the status code to the form, segmentation and asset
                    // metadata.
                    extras += "code" to e.responseCode.toString()
                    "asset http error"
                }
                is AssetException.GenericException -> "invalid asset password"
                is AssetException.UnexpectedException -> "missing asset password"
                else -> "asset download failure"
            }

            // Report the event.
            eventReporter.logError(msg, e, metadata = extras)
        }

        // Notify application that download has failed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent().apply {
            // The failure carries only the asset, so receivers cannot tell a cancellation from an
            // error.
            action = DOWNLOAD_FAILED_INTENT_ACTION
            putExtra("asset", request.asset)
        })
    }

    /**
     * Reposts under the foreground ID, replacing the current notification rather than adding
     * another.
     */
    private fun updateNotification() {
        with(NotificationManagerCompat.from(this)) {
            notify(ServiceType.ASSETS_SERVICE.getServiceCode(), createNotification())
        }
    }

    private fun createNotification(): Notification {
        // Example: startIdQueue [3, 4, 5] with 5 completed gives a maximum of 5 and progress 3 + 1
        // = 4; an empty queue gives 0 and an indeterminate bar.
        val progressMax = startIdQueue.maxOrNull() ?: 0
        val progress = (startIdQueue.minOrNull() ?: 0) + completedStartIds.size

        return NotificationCompat.Builder(this, ChannelType.ASSETS.getChannelId()).apply {
            setContentTitle(
                resources.getQuantityString(PluralIds.assetCount, activeAssetKeys.size)
            )

            setSmallIcon(ExtraResourceIds.resourceId)

            if (progressMax >= 1) {
                setProgress(progressMax, progress.coerceAtMost(progressMax), false)
            } else {
                setProgress(100, 0, true)
            }

            setContentIntent(cancelIntent)
        }.build()
    }

    private sealed class Command {
        object CancelAll : Command()
        data class CancelFormDownloads(val formId: String) : Command()

        /**
         * startIds lists every start command waiting on this request; parse leaves it empty and
         * enqueueRequest adds to it.
         */
        data class DownloadRequest(
            val asset: Asset,
            val priority: Priority,
            val startIds: Set<Int> = emptySet()
        ) : Command()

        companion object Parser {
            /**
             * checkNotNull throws IllegalStateException when a known action lacks its extra, and
             * valueOf throws IllegalArgumentException for an unknown priority name; only an
             * unknown action returns null.
             */
            fun parse(intent: Intent): Command? {
                return when (intent.action) {
                    REQUEST_DOWNLOAD_INTENT_ACTION -> DownloadRequest(
                        asset = checkNotNull(intent.getParcelableExtra<Asset>("asset")),
                        priority = Priority.valueOf(checkNotNull(intent.getStringExtra("priority")))
                    )

                    CANCEL_FORM_DOWNLOADS_INTENT_ACTION -> CancelFormDownloads(checkNotNull(intent.getStringExtra("form_id")))
                    CANCEL_ALL_DOWNLOADS_INTENT_ACTION -> CancelAll
                    else -> null
                }
            }
        }
    }

    /**
     * Binds one priority's queue to the workers that drain it. requestQueue is shared by reference
     * with every worker and edited by enqueueRequest and the cancel paths, all on the main thread,
     * which is what keeps it consistent without locks.
     */
    private class RequestPool {
        val requestQueue = LinkedList<Command.DownloadRequest>()
        /**
         * Conflated: send never suspends and each subscription sees only the latest signal, so a
         * burst of requests costs a worker one wake-up.
         */
        private val signalChannel = ConflatedBroadcastChannel<Unit>()
        /**
         * Kept so shutdown can cancel each subscription, which ends the matching worker's for
         * loop.
         */
        private val subscriptions = arrayListOf<ReceiveChannel<*>>()
        val workers = linkedSetOf<DownloadWorker>()

        /**
         * Cancels only the workers' current request jobs; the workers themselves keep waiting for
         * signals.
         */
        fun cancelJobs() {
            workers.forEach { worker ->
                worker.cancelJob()
            }
        }

        suspend fun awaitSignal() {
            signalChannel.send(Unit)
        }

        fun startWorkers(
            concurrency: Int,
            coroutineScope: CoroutineScope,
            workerBuilder: (Int) -> DownloadWorker
        ) {
            // Each worker gets its own subscription, so one signal wakes all of them, and they
            // then compete for requests through removeAt(0).
            for (n in 0 until concurrency) {
                val worker = workerBuilder(n)
                workers += worker

                val subscription = signalChannel.openSubscription().also {
                    subscriptions += it
                }

                // The coroutine lives until its subscription or the service scope is cancelled.
                coroutineScope.launch {
                    worker.run(
                        queue = requestQueue,
                        channel = subscription
                    )
                }
            }
        }

        /**
         * In-flight jobs are cancelled first, then queued requests are dropped without a failure
         * broadcast, and closing the subscriptions ends every worker loop.
         */
        fun shutdown() {
            cancelJobs()
            workers.clear()
            requestQueue.clear()

            for (sub in subscriptions) {
                sub.cancel()
            }

            subscriptions.clear()
            signalChannel.close()
        }
    }

    private val foregroundPool = RequestPool()
    private val backgroundPool = RequestPool()
    private val backgroundAudioPool = RequestPool()

    /**
     * Start IDs in arrival order, each held until completeStartIds releases it.
     */
    private val startIdQueue: Queue<Int> = LinkedList()
    /**
     * Finished IDs still waiting behind an older unfinished one in startIdQueue.
     */
    private val completedStartIds = linkedSetOf<Int>()
    private val activeAssetKeys = linkedSetOf<String>()

    /**
     * Inner so it can reach the service's resources, broadcasts and completeStartIds; it handles
     * one request at a time from its pool's queue.
     */
    private inner class DownloadWorker(
        private val workerName: String,
        private val priority: Priority
    ) {
        // Read by cancelIfFormMatches to decide whether a form cancel hits this worker; null
        // between requests.
        private var currentRequest: Command.DownloadRequest? = null
        // The async job of the request in progress; cancelling it fails only that request, not the
        // worker.
        private var job: Deferred<*>? = null

        private var downloadJob: Job? = null

        private var processing: Deferred<*>? = null

        private suspend fun run(request: Command.DownloadRequest) = coroutineScope {
            downloadJob = launch { download(request) }
            processing?.await()
        }

        /**
         * Download the requested asset and its requirements if necessary.
         */
        private suspend fun download(request: Command.DownloadRequest) {
            val channel = Channel<Asset>(Channel.UNLIMITED)
            val remaining = Ref.IntRef()
            channel.send(request.asset)
            processRequest(channel, request, remaining)
        }

        private suspend fun processRequest(channel: Channel<Asset>, request: Command.DownloadRequest, remaining: Ref.IntRef) {
            coroutineScope {
                launch {
                    for (asset in channel) {
                        remaining.element++
                        try {
                            val requirements = downloadAsset(asset)
                            for (requirement in requirements) {
                                // Requirements always take the form and segmentation of the requested
                                // root asset, not of the asset that listed them.
                                channel.send(Asset(request.asset.formId, request.asset.segmentationId, requirement, AssetsService.assetFile(request.asset.formId, request.asset.segmentationId, requirement)))
                            }
                            // If the list is empty that's the last element we need to process
                            if (requirements.none() && remaining.element == 1 && channel.isEmpty) {
                                channel.close()
                            }
                        } finally {
                            // Decrementing in finally keeps the in-flight count balanced even when
                            // downloadAsset throws.
                            remaining.element--
                        }
                    }
                }
            }
        }

        // The request's asset is sent first and the requirements of each downloaded asset follow.
        // The channel closes once every sent asset has downloaded, or as soon as one throws, so
        // every job's loop ends and awaitAll returns.
        private suspend fun processRequest(request: Command.DownloadRequest) {
            // UNLIMITED capacity lets send return at once, so a job adding requirements never
            // waits on the other jobs.
            val assetChannel = Channel<Asset>(Channel.UNLIMITED)
            assetChannel.send(request.asset)

            var downloadedCount = 0
            // Counts assets sent but not yet finished, starting with the root. Example: a root
            // listing two requirements that list none goes 1, then 3, then 2 after the root, then
            // 1 and 0 after each requirement, and at 0 the channel closes.
            var pending = 1

            // Launch worker jobs to process assets concurrently.
            val jobs = arrayListOf<Deferred<Unit>>()

            coroutineScope {
                // priority.taskCapacity jobs read the same channel, so up to 20, 10 or 1 assets of
                // one request download at once.
                repeat(priority.taskCapacity) {
                    // The counters need no locks because the jobs inherit the main dispatcher;
                    // only the network and file work in fetchAsset moves to the IO pool.
                    jobs += async {
                        for (item in assetChannel) {
                            try {
                                val requirements = downloadAsset(item)
                                // Every listed requirement is queued, repeats included; pending
                                // grows before each send, so it cannot reach 0 while requirements
                                // are still to come.
                                for (requirement in requirements) {
                                    pending++
                                    assetChannel.send(Asset(request.asset.formId, request.asset.segmentationId, requirement, AssetsService.assetFile(request.asset.formId, request.asset.segmentationId, requirement)))
                                }
                                downloadedCount++
                                if (--pending == 0) assetChannel.close()
                            } catch (e: Throwable) {
                                // Closing before rethrowing ends idle jobs' loops; the exception
                                // then cancels the sibling jobs through coroutineScope and leaves
                                // run as a failure.
                                assetChannel.close()
                                throw e
                            }
                        }
                    }
                }

                jobs.awaitAll()
            }
        }

        // Example: a 1080 × 2400 screen asks for a thumbnail bound of 2160 × 4800, plus EXIF
        // rotation and PNG or JPEG output.
        private fun resizeParams(mimeType: String?): String? {
            // Lowercased so the prefix and SVG checks ignore case; a null MIME type becomes empty
            // and so gets no parameters.
            val normMimeType = mimeType?.lowercase().orEmpty()

            return when {
                !normMimeType.startsWith("image/") -> {
                    // Don't resize non-image types.
                    null
                }

                normMimeType == "image/svg+xml" -> {
                    // Don't resize vector graphics.
                    null
                }

                else -> {
                    val metrics = resources.displayMetrics
                    val width = metrics.widthPixels * 2
                    val height = metrics.heightPixels * 2

                    "[" +
                            "[\"rotate\", \"exif\"], [\"thumbnail\", {\"width\": $width, \"height\": $height}]" +
                            ", [\"format\", [\"png\", \"jpeg\"]]" +
                            "]"
                }
            }
        }

        // Only MIME types starting with font/, in any case, ask the server for WOFF; null and
        // other types send no parameter.
        private fun fontParams(mimeType: String?): String? {
            return when {
                mimeType?.lowercase()?.startsWith("font/") == true -> """{"format":"woff"}"""
                else -> null
            }
        }

        // Retries with no attempt limit while isTransientNetworkError holds, waiting
        // backoff.delayMs between tries; any other exception leaves at once. The backoff is built
        // per call, so each asset starts again from the first delay.
        private suspend fun downloadAsset(asset: Asset): List<String> {
            var backoff = ExponentialBackoffDelay(100L, 60000L)

            while (true) {
                try {
                    return fetchAsset(asset)
                } catch (e: Exception) {
                    if (!e.isTransientNetworkError) {
                        throw e
                    }

                    Logger.warn("$workerName: Transient failure ($e); trying again in ${backoff.delayMs}ms")

                    delay(backoff.delayMs)

                    backoff = backoff.next()
                }
            }
        }

        private suspend fun fetchAsset(asset: Asset): List<String> {
            return withContext(Dispatchers.IO) {
                // execute blocks the thread, which is why this whole block runs under
                // Dispatchers.IO.
                val response = buildDownloadJob(asset).execute()
                val body = response.body()
                // Non-success or bodiless responses close what they hold and fail with the status
                // code, which sendFailed reports as an asset HTTP error.
                if (!response.isSuccessful || body == null) {
                    response.errorBody()?.close()
                    body?.close()
                    throw AssetException.HttpException(response.code())
                }

                // The file starts with the password, prefixed by its length (AssetCipher's format).
                val password = response.headers().getGarviraPassword()?.toByteArray() ?: run { body.close(); throw AssetException.UnexpectedException() }
                // A missing header throws UnexpectedException and an empty one GenericException;
                // sendFailed names them missing and invalid password.
                if (password.isEmpty()) { body.close(); throw AssetException.GenericException() }
                // The length prefix is one byte.
                if (password.size > 255) { body.close(); throw AssetException.GenericException() }
                val file = asset.file
                // Builds forms/<formId>/<segmentationId> on first use; createTempFile below needs
                // that directory to exist.
                file.parentFile?.mkdirs()
                // Written beside the asset and moved into place once whole, so a reader never finds a part of it.
                val tempFile = File.createTempFile("asset", ".tmp", file.parentFile)
                // The layout is one length byte, the password, then the body as received. Example:
                // a 16-byte password gives a first byte of 16 followed by those 16 bytes;
                // write(Int) keeps only the low eight bits.
                try {
                    body.byteStream().use { input ->
                        tempFile.outputStream().use { output -> output.write(password.size); output.write(password); input.copyTo(output) }
                    }
                    // After a successful rename the temp path no longer exists, so the delete in
                    // finally only removes a file left by a failure before or during the move.
                    tempFile.renameTo(file)
                } finally {
                    tempFile.delete()
                }

                // Archives are checked for corruption once written.
                if (file.extension == "zip") {
                    // Runs on the IO thread here and decrypts the whole file into memory.
                    verifyArchive(file)
                }

                // The assets this one needs, as the response announces them.
                response.headers().getGarviraDependencies() ?: emptyList()
            }
        }

        // The MIME type comes from the stored segmentation's resource entry; when the segmentation
        // or asset is not found it is null and neither resize nor font parameters are sent.
        private fun buildDownloadJob(asset: Asset): Call<ResponseBody> {
            val mimeType = store.state
                .segmentations.objects[asset.segmentationId]?.resources
                ?.get(asset.assetId)?.mime

            return apiService.getAssetFile(
                asset.formId,
                asset.segmentationId,
                asset.assetId,
                resizeParams(mimeType),
                fontParams(mimeType)
            )
        }

        // Matches on form alone, so a request for any segmentation of that form is cancelled.
        fun cancelIfFormMatches(formId: String) {
            if (currentRequest?.asset?.formId == formId) {
                cancelJob()
            }
        }

        // Cancels the current request job only; the run loop survives, reports the failure and
        // moves on. With no request running, job is null and nothing happens.
        fun cancelJob() {
            if (isDebugBuild) {
                Logger.log("$workerName: Cancelling job for $currentRequest")
            }

            job?.cancel()
        }

        @Throws(AssetException.CauseException::class)
        private fun verifyArchive(file: File) {
            // Any throwable from reading, decryption or the zip check becomes CauseException,
            // which sendFailed reports as corrupt asset data.
            try {
                FileInputStream(file).use {
                    // AssetCipher.decrypt yields a ByteBuffer; its remaining bytes are copied into
                    // an array so ZipUtil can read them as a stream.
                    ZipUtil.verify(AssetCipher.decrypt(it).let { b -> ByteArray(b.remaining()).also(b::get) }.inputStream())
                }
            } catch (t: Throwable) {
                throw AssetException.CauseException(t)
            }
        }

        // Waits for a signal, then drains the shared queue before waiting again.
        suspend fun run(
            queue: MutableList<Command.DownloadRequest>,
            channel: ReceiveChannel<*>
        ) {
            ensureMainThread()

            if (isDebugBuild) {
                Logger.log("$workerName: Starting")
            }

            try {
                for (signal in channel) {
                    while (queue.any()) {
                        // removeAt(0) takes the oldest request; other workers woken by the same
                        // signal take the next ones.
                        val request = queue.removeAt(0).also {
                            currentRequest = it
                        }

                        if (isDebugBuild) {
                            Logger.log("$workerName: Processing $request")
                        }

                        try {
                            // The request runs in its own async so cancelJob can stop it without
                            // cancelling this loop; the cancellation then surfaces here as a
                            // CancellationException from await.
                            coroutineScope {
                                val requestJob = async { processRequest(request) }
                                job = requestJob
                                requestJob.await()
                            }

                            sendCompleted(request)
                        } catch (e: CancellationException) {
                            // Also reached when the service scope itself is cancelled; yield below
                            // then throws and the outer catch ends the loop.
                            if (isDebugBuild) {
                                Logger.log("$workerName: Request job cancelled")
                            }
                            sendFailed(request, e)
                        } catch (t: Throwable) {
                            sendFailed(request, t)
                        } finally {
                            currentRequest = null
                            job = null
                        }

                        // Released on every outcome, since the request is finished either way.
                        completeStartIds(request.startIds)

                        // Lets other main-thread work, such as new commands and other workers, run
                        // between requests.
                        yield()
                    }
                }
            } catch (e: CancellationException) {
                // Stop completely.
            } catch (e: Throwable) {
                // Any other error ends this worker for good; its pool then runs with one worker
                // fewer until a new service instance starts them again.
                eventReporter.logError("asset worker error", e)
            }

            if (isDebugBuild) {
                Logger.log("$workerName: Stopped")
            }
        }
    }

    /**
     * taskCapacity is how many assets of one request a worker downloads at once; the companion
     * also uses it to size the worker counts.
     */
    enum class Priority(val taskCapacity: Int) {
        FOREGROUND(20),
        BACKGROUND(10),
        BACKGROUND_AUDIO(1)
    }

    companion object {
        const val ACTION_DOWNLOAD_COMPLETED = "com.garvira.android.assets.DOWNLOAD_COMPLETED"
        const val ACTION_DOWNLOAD_FAILED = "com.garvira.android.assets.DOWNLOAD_FAILED"

        private const val REQUEST_DOWNLOAD_INTENT_ACTION = "com.garvira.android.assets.REQUEST_DOWNLOAD"
        private const val CANCEL_FORM_DOWNLOADS_INTENT_ACTION = "com.garvira.android.assets.CANCEL_FORM_DOWNLOADS"
        private const val CANCEL_ALL_DOWNLOADS_INTENT_ACTION = "com.garvira.android.assets.CANCEL_ALL_DOWNLOADS"
        private const val DOWNLOAD_COMPLETED_INTENT_ACTION = "com.garvira.android.assets.DOWNLOAD_COMPLETED"
        private const val DOWNLOAD_FAILED_INTENT_ACTION = "com.garvira.android.assets.DOWNLOAD_FAILED"

        /**
         * 166 / 20 = 8 by integer division, above the floor of 2; that leaves (500 − 8 × 20) / 10
         * = 34 background workers below.
         */
        private val foregroundConcurrency =
            (166 / Priority.FOREGROUND.taskCapacity).coerceAtLeast(2)

        /** if foreground tasks consume the entire capacity, we guarantee 1 background worker. */
        private val backgroundConcurrency =
            ((500 - (foregroundConcurrency * Priority.FOREGROUND.taskCapacity)) / Priority.BACKGROUND.taskCapacity).coerceAtLeast(
                1
            )

        /**
         * Resolved once, when the companion initialises, under the application context's files
         * directory.
         */
        val formsDir = File(getAppContext().filesDir, "forms")

        fun formDir(formId: String): File = File(formsDir, formId)

        /**
         * The layout is forms/<formId>/<segmentationId>/<assetId>; fetchAsset writes here, and
         * requirements get paths built from the root request's IDs.
         */
        fun assetFile(
            formId: String,
            segmentationId: String,
            assetId: String
        ): File = File(
            File(formDir(formId), segmentationId),
            assetId
        )

        /**
         * Identifies the asset in error reports; sendFailed may add an HTTP code to it.
         */
        private fun eventMetadata(asset: Asset): Map<String, String> {
            return mapOf(
                "form" to asset.formId,
                "segmentation" to asset.segmentationId,
                "asset" to asset.assetId
            )
        }

        /**
         * A getter, so the build flavour is read on every check.
         */
        private val isDebugBuild
            get() = AppConfig.buildFlavor == BuildType.Debug

        /**
         * Cancels also go through startForegroundService, so the service must call startForeground
         * for them too, which onStartCommand does on every start.
         */
        fun cancelAllDownloads(context: Context) {
            GlobalContext.get().get<ServiceLogger>().log("AssetsService cancelAllDownloads")

            val intent = Intent(context, AssetsService::class.java).apply {
                action = CANCEL_ALL_DOWNLOADS_INTENT_ACTION
            }

            ContextCompat.startForegroundService(context, intent)
        }

        fun cancelFormDownloads(context: Context, formId: String) {
            GlobalContext.get().get<ServiceLogger>().log("AssetsService cancelDownloadsForForm")

            val intent = Intent(context, AssetsService::class.java).apply {
                action = CANCEL_FORM_DOWNLOADS_INTENT_ACTION
                putExtra("form_id", formId)
            }

            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * The priority travels as its enum name, and Command.parse turns it back with valueOf.
         */
        fun requestDownload(context: Context, asset: Asset, priority: Priority) {
            GlobalContext.get().get<ServiceLogger>().log("AssetsService requestDownload")

            val intent = Intent(context, AssetsService::class.java).apply {
                action = REQUEST_DOWNLOAD_INTENT_ACTION
                putExtra("asset", asset)
                putExtra("priority", priority.name)
            }

            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Returns the receiver as an opaque token for unregisterReceiver. Broadcasts without an
         * asset extra are ignored, and a missing size becomes 0.
         */
        fun registerCompletionReceiver(
            context: Context,
            onEvent: (AssetEvent) -> Unit
        ): Any {
            return object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context, intent: Intent) {
                    val asset = intent.getParcelableExtra<Asset>("asset") ?: return

                    when (intent.action) {
                        DOWNLOAD_COMPLETED_INTENT_ACTION -> onEvent(
                            AssetEvent.Result.Success(asset, intent.getLongExtra("size", 0L))
                        )

                        DOWNLOAD_FAILED_INTENT_ACTION -> onEvent(AssetEvent.Result.Failure(asset))
                    }
                }
            }.also { receiver ->
                LocalBroadcastManager.getInstance(context).registerReceiver(
                    receiver,
                    IntentFilter().apply {
                        addAction(DOWNLOAD_COMPLETED_INTENT_ACTION)
                        addAction(DOWNLOAD_FAILED_INTENT_ACTION)
                    }
                )
            }
        }

        /**
         * The token must come from registerCompletionReceiver; anything that is not a
         * BroadcastReceiver fails the check with IllegalStateException.
         */
        fun unregisterReceiver(context: Context, token: Any) {
            check(token is BroadcastReceiver)

            LocalBroadcastManager.getInstance(context).unregisterReceiver(token)
        }
    }
}
