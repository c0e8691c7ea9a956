/*
 * Exposes a Deferred<ByteArray> as a blocking InputStream. A coroutine started at construction
 * awaits the bytes, wraps them in a ByteArrayInputStream and wakes waiters under a shared lock.
 * Each read blocks in awaitStream until that buffer exists and then delegates to it. A cancelled
 * Deferred or a closed stream makes reads return -1.
 */
package com.garvira.gutenberg

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * An InputStream that defers reading from a Deferred<ByteArray>
 */
internal class DeferredByteArrayInputStream(
    private val deferredData: Deferred<ByteArray>,
) : InputStream() {
    private val lock = Any()
    private var buffer: ByteArrayInputStream? = null
    private var closed = false

    /**
     * Launched as soon as the object is built, so loading runs ahead of the first read. The buffer
     * is published and waiters are notified inside the same lock that awaitStream checks it under.
     */
    private val loadJob = GlobalScope.launch(Dispatchers.Default) {
        val data = deferredData.await()
        val bais = ByteArrayInputStream(data)
        synchronized(lock) {
            buffer = bais
            (lock as Object).notifyAll()
        }
    }

    /**
     * Returns null once the stream is closed or the Deferred is cancelled. The one-second timed
     * wait re-checks those flags even when no notify arrives, since a cancelled await never sets
     * buffer.
     */
    private fun awaitStream(): InputStream? {
        synchronized(lock) {
            while (!closed) {
                val bufferReady = buffer
                if (deferredData.isCompleted && bufferReady != null) {
                    return bufferReady
                }
                if (deferredData.isCancelled) {
                    return null
                }
                (lock as Object).wait(1000)
            }
            return null
        }
    }

    override fun close() {
        closed = true
        loadJob.cancel()
        synchronized(lock) {
            (lock as Object).notifyAll()
        }
        super.close()
    }

    override fun read(): Int {
        val stream = awaitStream()
        return stream?.read() ?: -1
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || len < 0 || len > b.size - off) {
            throw IndexOutOfBoundsException()
        }
        if (len == 0) {
            return 0
        }

        val stream = awaitStream()
        return stream?.read(b, off, len) ?: -1
    }
}
