package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/** What the app sends as user content: text, or an uploaded recording with its encoding. */
@JsonAdapter(RawUserContent.Adapter::class)
sealed class RawUserContent(val type: String) {
    data class Text(val text: String) : RawUserContent("text")

    /** uuid is the id of the upload holding the recording. */
    data class Audio(
        val uuid: String,
        val encoding: String,
        val locale: String,
        val sampleRateHertz: Int,
    ) : RawUserContent("audio")

    class Adapter : TypedJsonAdapter<RawUserContent>(
        "type",
        mapOf("text" to Text::class.java, "audio" to Audio::class.java),
        Text::class.java,
    )
}
