package com.garvira.android.models

/** Where the user was in an audiobook: the asset, the position in it in seconds, and when. */
data class AudioPing(
    val assetId: String = "",
    val position: Double = 0.0,
    val timestamp: EpochTimestamp = EpochTimestamp(0.0),
)
