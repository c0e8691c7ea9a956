package com.garvira.android.models

/** A form's place in the current user's library: where reading last stopped and got furthest. */
data class LibraryItem(val pings: Pings? = null) {
    data class Pings(val last: Ping? = null, val max: Ping? = null)

    data class Ping(val at: EpochTimestamp? = null)
}
