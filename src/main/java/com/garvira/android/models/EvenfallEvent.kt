package com.garvira.android.models

import com.google.gson.annotations.SerializedName

/** An analytics event or log entry sent to the API's event collector. */
data class EvenfallEvent(
    val app: App,
    val device: Device,
    val timestamp: EpochTimestamp,
    val trackingId: String?,
    val type: Type,
    val name: String,
    val metadata: Map<String, String?>,
    val metrics: Map<String, Number>,
) {
    enum class Type {
        @SerializedName("analytics") ANALYTICS,
        @SerializedName("error") ERROR,
        @SerializedName("warning") WARNING,
        @SerializedName("info") INFO,
    }

    data class App(val platform: String, val userAgent: String)

    /** id is the device's Android id, type its maker and model. */
    data class Device(val id: String, val type: String)
}
