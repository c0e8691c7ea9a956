/*
 * Keeps a Server-Sent Events connection open while a lifecycle owner is started and hands each
 * parsed event to the subclass. ON_START spawns a worker thread and ON_STOP stops it. The worker
 * field acts as the shared flag: a thread keeps looping only while it is the one stored there.
 * start, stop and close must all run on the main thread.
 */
package app.api

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.analytics.AnalyticsTracker
import app.auth.AppConfig
import app.auth.BuildType
import com.garvira.android.extensions.ensureMainThread
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.extensions.readBodyAsString
import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException
import okhttp3.ResponseBody
import okio.BufferedSource
import org.koin.core.component.KoinComponent
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

/** Simple implementation of a Server Sent Events stream listener. */
abstract class LifecycleEventSource(private val owner: LifecycleOwner, private val name: String) :
    KoinComponent {

    /**
     * Read and written only on the main thread; the worker compares itself to this field to learn
     * whether it has been stopped.
     */
    private var worker: EventSourceWorker? = null

    private val lifecycleObserver =
        LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> startWorker()
                Lifecycle.Event.ON_STOP -> stopWorker()
                else -> {}
            }
        }

    init {
        owner.lifecycle.addObserver(lifecycleObserver)
    }

    private fun startWorker() {
        ensureMainThread()
        if (isDebugLogging) Timber.d("$name: Connecting")
        if (worker != null) return
        worker = EventSourceWorker("$name Worker").apply { start() }
    }

    private fun stopWorker() {
        ensureMainThread()
        val worker = this.worker
        // Clearing the field first makes the worker's currentThread() != worker checks fail, so it
        // leaves its loop. Interrupting it and cancelling the call wake it from a sleep or from
        // blocking I/O.
        this.worker = null
        if (worker != null) {
            if (isDebugLogging) Timber.v("$name: Interrupting worker thread")
            worker.interrupt()
            worker.call?.cancel()
            // Waits at most 100 ms so the main thread is not held; the thread may still be
            // finishing afterwards.
            worker.join(100)
            if (isDebugLogging) Timber.v("$name: Joined worker thread")
        }
    }

    /**
     * Called on the worker thread once per connection attempt, so it must return a new Call each
     * time, because a Retrofit Call can be executed only once.
     */
    protected abstract fun createCall(dragonstoneClient: GarviraApiService): Call<ResponseBody>

    fun close() {
        ensureMainThread()
        if (isDebugLogging) Timber.d("$name: Closing")
        owner.lifecycle.removeObserver(lifecycleObserver)
        stopWorker()
    }

    /**
     * Runs on the worker thread, not the main thread. data is an empty string when the event had
     * no data lines.
     */
    protected abstract fun onEvent(id: String?, event: String?, data: String)

    private inner class EventSourceWorker(name: String) : Thread() {

        init {
            isDaemon = true
            setName(name)
        }

        @Volatile
        var call: Call<ResponseBody>? = null

        private fun connect(): Response<ResponseBody> {
            // Connect retries wait 100, 150, 225 ms and so on, growing by 1.5 each time up to 60
            // s.
            var backoffDelay = ExponentialBackoffDelay(100, 60000)
            while (true) {
                val client = client
                val call = createCall(client)
                this.call = call
                if (isDebugLogging) Timber.v("${getName()}: Connecting to ${call.request().url()}...")
                try {
                    return call.execute()
                } catch (ex: InterruptedException) {
                    throw ex
                } catch (ex: InterruptedIOException) {
                    throw ex
                } catch (ex: IOException) {
                    // Cancelled by stopWorker: leave without reporting.
                    if (currentThread() != worker) throw ex
                    // Unknown hosts are only logged locally; other I/O errors are reported to
                    // analytics before the wait.
                    if (ex is UnknownHostException) {
                        Timber.e(ex, "Failed to connect")
                    } else
                        eventReporter.logError(
                            "eventsource connect error",
                            ex,
                            null,
                            mapOf("name" to name, "url" to call.request().url().toString()),
                        )

                    sleep(backoffDelay.delayMs)
                    backoffDelay = backoffDelay.next()
                }
            }
        }

        // Parses the stream as SSE: id, event and data build up until a blank line dispatches
        // them. readUtf8LineStrict throws at the end of the stream, so this method only ever
        // leaves by throwing.
        private fun readEvents(source: BufferedSource) {
            if (isDebugLogging) Timber.v("${getName()}: Processing input...")
            while (true) {
                var id: String? = null
                var event: String? = null
                var data: StringBuilder? = null
                while (true) {
                    val line = source.readUtf8LineStrict()
                    if (line.length == 0) {
                        if (id == null && event == null && data == null) break
                        val rawData = data
                        onEvent(id, event, rawData?.toString() ?: "")
                        break
                    }
                    var colon = line.indexOf(':')
                    // Lines starting with a colon are comments. A line without a colon is a key
                    // with an empty value, and unknown keys are ignored.
                    if (colon == 0) continue
                    val key = if (colon >= 0) line.substring(0, colon) else line
                    val value =
                        if (colon >= 0) line.substring(colon + 1).trim() else ""
                    when (key) {
                        "id" -> id = value
                        "event" -> event = value
                        "data" -> {
                            // Several data lines are joined with newlines: "data: a", then "data:
                            // b", then a blank line give onEvent(null, null, "a\nb").
                            if (data == null) data = StringBuilder(value) else {
                                data.append('\n')
                                data.append(value)
                            }
                        }
                    }
                }
            }
        }

        override fun run() {
            if (isDebugLogging) Timber.d("${getName()}: Start")
            var backoffDelay = ExponentialBackoffDelay(3000, 60000)

            while (currentThread() == worker) {
                // A null exception would reconnect at once, but readEvents always ends by
                // throwing, so both a closed stream and an error reach the checks below.
                val exception =
                    runCatching {
                            val response = connect()
                            if (!response.isSuccessful) {
                                val errorBody = response.errorBody()
                                throw IOException(
                                    "HTTP status ${response.code()} ${errorBody?.readBodyAsString()}"
                                )
                            }
                            response.body()?.source() ?: throw IOException("Response has no body")
                        }
                        .mapCatching { source -> source.use(::readEvents) }
                        .exceptionOrNull() ?: continue

                // Interrupts, and any failure after this thread was replaced, are expected from
                // stopWorker and go unreported.
                if (exception is InterruptedException || exception is InterruptedIOException || currentThread() != worker) {
                    if (isDebugLogging) Timber.v("${getName()}: Interrupted")
                    continue
                }

                // Transient network errors reconnect right away and rely on connect's own backoff.
                // Other errors are reported and then wait on this loop's delay: 3 s, growing by
                // 1.5 up to 60 s, never reset while the thread lives.
                if (exception.isTransientNetworkError) {
                    if (isDebugLogging)
                        Timber.w(exception, "${getName()}: Socket failure")
                } else {
                    eventReporter.logError(
                        "eventsource error",
                        exception,
                        null,
                        mapOf("name" to name),
                    )
                    try {
                        sleep(backoffDelay.delayMs)
                        backoffDelay = backoffDelay.next()
                    } catch (ex: InterruptedException) {
                        if (isDebugLogging) Timber.v("${getName()}: Interrupted")
                    }
                }
            }
            if (isDebugLogging) Timber.d("${getName()}: Done")
        }
    }

    private val eventReporter: AnalyticsTracker
        get() = getKoin().get(AnalyticsTracker::class, null, null)

    /**
     * Resolved from Koin on every access, so each connection attempt gets the current client.
     */
    private val client: GarviraApiService
        get() = getKoin().get(GarviraApiService::class, null, null)

    private val isDebugLogging: Boolean
        get() = AppConfig.buildFlavor == BuildType.Debug
}
