package com.garvira.android.models

/**
 * A form's place in the current user's library: where reading last stopped and got furthest, and
 * which of the user's own shelves (wants to read, reading, read) holds it.
 */
data class LibraryItem(val pings: Pings? = null, val status: LibraryItemStatus? = null) {
    data class Pings(val last: Ping? = null, val max: Ping? = null)

    data class Ping(val at: EpochTimestamp? = null)
}
