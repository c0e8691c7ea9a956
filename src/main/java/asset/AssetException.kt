/*
 * Sealed failure types for asset work; only CauseException keeps a cause, and HttpException keeps
 * the response code.
 */
package asset

sealed class AssetException : Exception {
    constructor(cause: Throwable? = null) : super(cause)

    class CauseException(cause: Throwable) : AssetException(cause)
    class HttpException(val responseCode: Int) : AssetException()
    class GenericException : AssetException()
    class UnexpectedException : AssetException()
}
