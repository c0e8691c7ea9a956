package com.garvira.android.extensions

import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.yield

/**
 * Copy the contents of this as a byte stream to the given [OutputStream].
 *
 * Cancellable.
 *
 * The given [out] is *not* closed or flushed by this function.
 *
 * @param out the [OutputStream] to write to.
 * @param bufferSize the size of the temporary buffer to copy bytes between the two streams.
 * @return the number of bytes copied
 */
suspend fun InputStream.cancellableCopyTo(
    out: OutputStream,
    bufferSize: Int = DEFAULT_BUFFER_SIZE
): Long {

    val byteArray = ByteArray(bufferSize)
    var bytesCopied = 0L
    // Checking before the first read lets an already-cancelled job stop without reading anything.
    yield()
    var bytes = read(byteArray)
    // Only -1 ends the copy. A zero-byte read loops again, and a cancellation thrown by yield
    // leaves out partly written.
    while (bytes >= 0) {
        yield()
        out.write(byteArray, 0, bytes)
        bytesCopied += bytes
        yield()
        bytes = read(byteArray)
    }
    return bytesCopied
}
