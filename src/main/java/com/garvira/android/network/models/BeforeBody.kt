package com.garvira.android.network.models

/** Marks the notifications up to this moment as read. */
class BeforeBody(before: Double) {
    /** Seconds since the Unix epoch, whole. */
    val before: Long = before.toLong()
}
