package crypto

import asset.AssetException
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The file format of downloaded assets, as AssetsService writes them: the password's length (one
 * byte), the password the server sent in X-Garvira-Password, then the body as served: AES (CBC,
 * PKCS#5 padding) under the SHA-256 of that password, its 16-byte IV first.
 */
object AssetCipher {

    /**
     * The asset's plain bytes in a direct buffer (which the readers zero with clearBuffer),
     * positioned at the start. A file without a password throws AssetException.UnexpectedException.
     */
    @Throws(IOException::class)
    fun decrypt(input: InputStream): ByteBuffer {
        val data = DataInputStream(input)
        val length = data.read()
        if (length <= 0) throw AssetException.UnexpectedException()
        val password = ByteArray(length).also(data::readFully)
        val iv = ByteArray(16).also(data::readFully)
        val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(password), "AES")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv)) }
        val bytes = cipher.doFinal(data.readBytes())
        return ByteBuffer.allocateDirect(bytes.size).apply {
            put(bytes)
            flip()
            bytes.fill(0)
        }
    }
}
