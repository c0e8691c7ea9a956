/*
 * Streams a file as an OkHttp request body and publishes upload progress as a fraction from 0 to
 * 1. writeTo copies the file in 16 KiB chunks and sends each running fraction to a conflated
 * channel. It closes the channel when writing ends or fails. Subscribers from getProgress see only
 * the latest value, so they should subscribe before the body is written.
 */
package app.api

import app.auth.AppComponent
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class FileRequestBody(private val file: File, private val mediaType: MediaType?) :
    RequestBody(), AppComponent {

    private val progress = ConflatedBroadcastChannel<Double>()

    override fun contentLength() = file.length()

    override fun contentType() = mediaType

    override fun writeTo(sink: BufferedSink) =
        runBlocking<Unit> {
            try {
                withContext(Dispatchers.IO) {
                    BufferedInputStream(FileInputStream(file)).use { input ->
                        val bytes = ByteArray(16 * 1024)
                        val total = file.length()
                        var readTotal = 0L
                        while (true) {
                            val read = input.read(bytes)
                            if (read < 0) break
                            sink.write(bytes, 0, read)
                            readTotal += read
                            // An empty file sends no progress. For a 40 KiB file where every read
                            // fills the buffer, the fractions are 0.4, 0.8 and 1.0.
                            if (total != 0L && !this@FileRequestBody.progress.isClosedForSend) {
                                this@FileRequestBody.progress.send(
                                    readTotal.toDouble() / total.toDouble()
                                )
                            }
                        }
                    }
                }
            } finally {
                this@FileRequestBody.progress.close()
            }
        }

    fun getProgress() = progress.openSubscription()

    companion object
}
