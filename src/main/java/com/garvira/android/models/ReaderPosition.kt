package com.garvira.android.models

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type

/** A place in a form the reader goes to, with what asked for it. */
@JsonAdapter(ReaderPosition.Adapter::class)
sealed class ReaderPosition {
    abstract val sentenceId: Int
    abstract val source: Source

    data class Sentence(override val sentenceId: Int, override val source: Source) : ReaderPosition()

    enum class Source { Navigation, Swipe, Search, Quote }

    /** Sentence is the only kind, so the JSON is that of a Sentence. */
    class Adapter : JsonSerializer<ReaderPosition>, JsonDeserializer<ReaderPosition> {
        override fun serialize(src: ReaderPosition, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            Gson().toJsonTree(src)

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ReaderPosition =
            Gson().fromJson(json, Sentence::class.java)
    }
}
