/*
 * Presents a decrypted asset as an InputStream limited to a byte window. It copies through a
 * fixed-size buffer that caches one slice of the plaintext.
 */
package asset

import com.garvira.android.extensions.clearBuffer
import java.io.IOException
import java.io.InputStream
import java.nio.Buffer

/**
 * windowStart is where reading begins; a null windowEnd reads up to the end of the decrypted data.
 */
class AssetInputStream(
    private val asset: Asset,
    windowStart: Int,
    private val windowEnd: Int?,
    private val bufferLimit: Int
) : InputStream() {
    private val buffer = ByteArray(bufferLimit)
    private var bufferStart = 0
    private var bufferLength = 0
    /**
     * Absolute offset into the decrypted data, not into the buffer.
     */
    private var position = windowStart

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (off < 0 || len < 0 || len > b.size - off) {
            throw IndexOutOfBoundsException()
        }

        var readCount = 0
        // For example, with bufferLimit 4096 and windowEnd 6000, position 0 fills [0,4096) and the
        // next fill covers 1904 bytes. At 6000 fillBuffer returns false.
        while (readCount < len) {
            if (!fillBuffer()) {
                // no more data to read
                if (readCount < 1) return -1
                break
            }

            val end = bufferStart + bufferLength
            check(bufferStart <= position && position < end)

            // Copies no more than the caller asked for or the buffer still holds past position.
            val toCopy = (len - readCount).coerceAtMost(end - position)
            val start = position - bufferStart
            buffer.copyInto(b, off + readCount, start, start + toCopy)
            readCount += toCopy
            position += toCopy
        }
        return readCount
    }

    @Throws(IOException::class)
    override fun read(): Int {
        val buf = ByteArray(1)
        if (read(buf, 0, 1) < 0) {
            return -1
        }
        // Masks to 0..255, so byte 0xFF returns 255 rather than the -1 end marker.
        return buf[0].toInt() and 0xFF
    }

    override fun skip(n: Long): Long {
        require(Integer.MIN_VALUE <= n && n <= Integer.MAX_VALUE)
        val skipCount = n
        // n is added to the current position; the distance moved is returned
        position += n.toInt()
        return skipCount
    }

    @Throws(IOException::class)
    override fun close() {
        // Zeroes the cached plaintext before closing.
        buffer.fill(0.toByte())
        super.close()
    }

    @Throws(IOException::class)
    private fun fillBuffer(): Boolean {
        val end = bufferStart + bufferLength
        // A position still inside the cached slice needs no new decryption.
        if (bufferStart <= position && position < end) {
            return true
        }

        // Every refill decrypts the entire asset again and then copies out only the requested
        // slice.
        val data = asset.readDecrypted() ?: throw IOException("Failed to decrypt asset data")
        try {
            var limit = data.limit()
            if (windowEnd != null) {
                limit = limit.coerceAtMost(windowEnd)
            }

            if (position >= limit) {
                return false
            }

            (data as Buffer).position(position)
            val remaining = bufferLimit.coerceAtMost(limit - position)
            data[buffer, 0, remaining]
            bufferStart = position
            bufferLength = remaining
            return true
        } finally {
            data.clearBuffer()
        }
    }
}
