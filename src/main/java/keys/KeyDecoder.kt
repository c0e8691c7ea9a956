package keys

/**
 * Decodes the keys the build hides in its config. Neither the encoded keys nor their decoder are
 * in this tree, so nothing decodes: every key is missing (null).
 */
object KeyDecoder {
    fun decode(encoded: String?): String? = null
}
