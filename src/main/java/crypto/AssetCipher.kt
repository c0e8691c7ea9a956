package crypto

import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer

/**
 * The file format of downloaded assets: AssetsService stores each asset as the server sends it,
 * so reading one back is reading its bytes.
 */
object AssetCipher {

    /**
     * The asset's bytes in a direct buffer (which the readers zero with clearBuffer), positioned at
     * the start.
     */
    @Throws(IOException::class)
    fun decrypt(input: InputStream): ByteBuffer {
        val bytes = input.readBytes()
        return ByteBuffer.allocateDirect(bytes.size).apply {
            put(bytes)
            flip()
        }
    }
}
