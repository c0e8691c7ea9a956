package archive

import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipException
import java.util.zip.ZipInputStream

object ZipUtil {

    /**
     * Reads every entry of the zip archive in [input] to its end, so a corrupt archive throws; an
     * archive without entries is taken as corrupt too. The stream is left open.
     */
    @Throws(IOException::class)
    fun verify(input: InputStream) {
        val zip = ZipInputStream(input)
        val buffer = ByteArray(8192)
        var entries = 0
        while (true) {
            zip.nextEntry ?: break
            while (zip.read(buffer) >= 0) {
                // reading checks the entry's data
            }
            entries++
        }
        if (entries == 0) {
            throw ZipException("no entries")
        }
    }
}
