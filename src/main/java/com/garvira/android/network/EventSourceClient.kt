/*
 * Keeps a server-sent-events stream open while a lifecycle owner is started. Subclasses build the
 * Retrofit call and receive each parsed event. ON_START spawns a daemon Worker thread, and ON_STOP
 * interrupts it, cancels its in-flight call and waits briefly for it. The worker connects with
 * backoff, splits lines into id, event and data fields, and reconnects when the stream fails. The
 * worker field is the shared state: a thread keeps looping only while it is still the one stored
 * there, so clearing or replacing the field retires it.
 */
package com.garvira.android.network

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.api.ExponentialBackoffDelay
import app.api.GarviraApiService
import app.auth.AppConfig
import app.auth.BuildType
import com.garvira.android.extensions.ensureMainThread
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.extensions.readBodyAsString
import app.analytics.AnalyticsTracker
import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException
import okhttp3.ResponseBody
import okio.BufferedSource
import org.koin.core.component.KoinComponent
import retrofit2.Call
import retrofit2.Response
import timber.log.Timber

abstract class EventSourceClient(private val owner: LifecycleOwner, private val name: String) :
    KoinComponent {
    /**
     * This is changed only in connect and stopWorker, both on the main thread. A running Worker
     * compares itself against it to decide whether to continue.
     */
    private var worker: Worker? = null

    private val isDebugBuild: Boolean
        get() = AppConfig.buildFlavor == BuildType.Debug

    /**
     * This is resolved from Koin on every access, not cached.
     */
    private val client: GarviraApiService
        get() = getKoin().get(GarviraApiService::class, null, null)

    private val eventReporter: AnalyticsTracker
        get() = getKoin().get(AnalyticsTracker::class, null, null)

    private val lifecycleObserver = object : LifecycleEventObserver {
        override fun onStateChanged(_owner: LifecycleOwner, event: Lifecycle.Event) {
            when (event) {
                Lifecycle.Event.ON_START -> connect()
                Lifecycle.Event.ON_STOP -> stopWorker()
                else -> {}
            }
        }
    }

    init {
        owner.lifecycle.addObserver(lifecycleObserver)
    }

    /**
     * Removing the observer first means a later ON_START cannot reconnect once the worker is
     * stopped.
     */
    fun close() {
        ensureMainThread()

        if (isDebugBuild) Timber.d("$name: Closing")

        owner.lifecycle.removeObserver(lifecycleObserver)

        stopWorker()
    }

    protected abstract fun createCall(client: GarviraApiService): Call<ResponseBody>

    protected abstract fun onEvent(id: String?, event: String?, data: String)

    private fun connect() {
        ensureMainThread()

        if (isDebugBuild) Timber.d("$name: Connecting")

        // A worker that is already running is kept rather than started a second time.
        if (worker != null) {
            return
        }

        worker = Worker("$name Worker")
        worker?.start()
    }

    private fun stopWorker() {
        ensureMainThread()

        val oldWorker = worker
        // The field is cleared before interrupting, so the old thread's next currentThread() !=
        // worker check sees it is retired and exits instead of reconnecting.
        worker = null

        if (oldWorker != null) {
            if (isDebugBuild) Timber.v("$name: Interrupting worker thread")

            oldWorker.interrupt()
            // An interrupt alone may not unblock a socket read, so cancelling the call makes a
            // blocked execute or body read throw.
            oldWorker.call?.cancel()
            // This waits at most 100 ms on the main thread, so the thread may still be finishing
            // when this returns.
            oldWorker.join(100)

            if (isDebugBuild) Timber.v("$name: Joined worker thread")
        }
    }

    private inner class Worker(name: String) : Thread() {
        init {
            isDaemon = true
            this.name = name
        }

        /**
         * It is volatile because stopWorker reads it from the main thread while this thread
         * replaces it on each attempt.
         */
        @Volatile
        var call: Call<ResponseBody>? = null

        private fun connect(): Response<ResponseBody> {
            // A fresh backoff starts with each connect(), built from 100 and 60 * 1000, and it
            // advances with next() after each failed attempt.
            var backoff = ExponentialBackoffDelay(100, 60 * 1000)

            while (true) {
                val call = createCall(client)
                this.call = call
                if (isDebugBuild) Timber.v("$name: Connecting to ${call.request().url()}...")

                try {
                    // Any HTTP response is returned, including error statuses, and run() checks
                    // isSuccessful.
                    return call.execute()
                } catch (e: InterruptedException) {
                    // Interruptions are rethrown untouched so run() treats them as interruptions
                    // rather than as connect errors.
                    throw e
                } catch (e: InterruptedIOException) {
                    throw e
                } catch (e: IOException) {
                    // Cancelled by stopWorker: leave without reporting.
                    if (currentThread() != worker) throw e
                    // Network error
                    if (e is UnknownHostException) {
                        // An unknown host is only logged locally, not sent to analytics.
                        Timber.e(e, "Failed to connect")
                    } else {
                        eventReporter.logError(
                            "eventsource connect error", e, metadata = mapOf(
                                "name" to name,
                                "url" to call.request().url().toString()
                            )
                        )
                    }
                }

                // If stopWorker interrupts this sleep, the InterruptedException propagates to
                // run().
                sleep(backoff.delayMs)
                backoff = backoff.next()
            }
        }

        // Reads server-sent events line by line; a blank line completes the current event
        private fun readEvents(reader: BufferedSource) {
            if (isDebugBuild) Timber.v("$name: Processing input...")

            while (true) {
                var e_id: String? = null
                var e_event: String? = null
                var e_data: StringBuilder? = null

                while (true) {
                    // This throws EOFException when the stream ends, so readEvents never returns
                    // normally and always exits into run()'s catch.
                    val line = reader.readUtf8LineStrict()
                    if (line.isEmpty()) {
                        // A blank line with no collected fields dispatches nothing, and an event
                        // that has an id but no data passes data as an empty string.
                        if (e_id != null || e_event != null || e_data != null) {
                            onEvent(e_id, e_event, e_data?.toString() ?: "")
                        }
                        break
                    }

                    var key: String
                    var value: String

                    val keyEnd = line.indexOf(':')
                    // A line that starts with ':' is a comment and is skipped.
                    if (keyEnd == 0) {
                        continue
                    } else if (keyEnd < 0) {
                        key = line
                        value = ""
                    } else {
                        key = line.substring(0, keyEnd)
                        // For "data: hello", key is "data" and value is "hello", since both ends
                        // of the value are trimmed.
                        value = line.substring(keyEnd + 1).trim()
                    }

                    when (key) {
                        "id" -> e_id = value
                        "event" -> e_event = value
                        "data" -> if (e_data == null) e_data = StringBuilder(value) else {
                            e_data.append('\n')
                            e_data.append(value)
                        }
                    }
                }
            }
        }

        override fun run() {
            if (isDebugBuild) Timber.d("$name: Start")

            // This backoff starts from 3000 for failures after connecting. It is never reset in
            // this loop, so it keeps growing across non-transient errors for the thread's life.
            var backoff = ExponentialBackoffDelay(3000, 60 * 1000)

            while (currentThread() == worker) {
                try {
                    val response = connect()
                    if (!response.isSuccessful) {
                        // A non-success status becomes an IOException that carries the error body,
                        // so it goes through the same handling below.
                        throw IOException("HTTP status ${response.code()} ${response.errorBody()?.readBodyAsString()}")
                    }

                    // use closes the source when readEvents throws, and a missing body is treated
                    // as an error too.
                    response.body()?.source()?.use {
                        readEvents(it)
                    } ?: throw IOException("Response has no body")
                } catch (e: Throwable) {
                    // Cancelled by stopWorker: the loop check ends this thread.
                    if (currentThread() != worker) continue
                    // Handle common IO exceptions by reconnecting immediately
                    when (e) {
                        is InterruptedException, is InterruptedIOException -> if (
                            isDebugBuild
                        ) Timber.v("$name: Interrupted")
                        else -> if (e.isTransientNetworkError) {
                            // Transient socket failures reconnect at once, skipping the delay
                            // below.
                            if (isDebugBuild) Timber.w(e, "$name: Socket failure")
                        } else {
                            eventReporter.logError("eventsource error", e, metadata = mapOf("name" to name))

                            try {
                                // An interrupt here only ends the wait, and the loop condition
                                // then decides whether the thread exits.
                                sleep(backoff.delayMs)
                                backoff = backoff.next()
                            } catch (e: InterruptedException) {
                                // Sleep interrupted
                                if (isDebugBuild) Timber.v("$name: Interrupted")
                            }
                        }
                    }
                }
            }

            if (isDebugBuild) Timber.d("$name: Done")
        }
    }
}
