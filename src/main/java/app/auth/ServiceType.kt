/*
 * Enumerates service kinds and maps each to a fixed integer code, with DEFAULT as 0.
 */
package app.auth

enum class ServiceType {
    ASSETS_SERVICE,
    AUDIO_BOOK_SERVICE,
    END_BOOK,
    DEFAULT;

    fun getServiceCode() = when (this) {
        ASSETS_SERVICE -> 1
        AUDIO_BOOK_SERVICE -> 2
        END_BOOK -> 3
        DEFAULT -> 0
    }
}
