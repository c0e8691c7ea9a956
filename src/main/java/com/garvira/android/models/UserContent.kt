package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/**
 * What a user wrote or recorded, as the API returns it: "text" (runs of TextContent under value)
 * or "audio" (a recording, with its transcript once processed); other types read as Unknown.
 */
@JsonAdapter(UserContent.Adapter::class)
sealed class UserContent(val type: String) {
    data class Text(val value: List<TextContent> = emptyList()) : UserContent("text")

    /** isProcessing is true until the recording can be played and transcribed. */
    data class Audio(
        val url: String? = null,
        val isProcessing: Boolean = false,
        val transcript: String? = null,
    ) : UserContent("audio")

    object Unknown : UserContent("unknown")

    class Adapter : TypedJsonAdapter<UserContent>(
        "type",
        mapOf("text" to Text::class.java, "audio" to Audio::class.java),
        Unknown::class.java,
    )
}
