package com.garvira.android.models

import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter as GsonJsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Points at a sentence of a form (and, for audio, at a position in seconds in one asset), whether
 * or not a quote exists there yet. Its string form, which is also its JSON, is
 * "formId:segmentationId:sentenceId", followed by ":assetId:position" when an asset is set.
 */
@GsonJsonAdapter(QuoteRef.JsonAdapter::class)
data class QuoteRef(
    val formId: String,
    val segmentationId: String,
    val sentenceId: Int,
    val assetId: String? = null,
    val position: Long? = null,
) {
    /** The text of the sentence, when known; not part of equality or of the string form. */
    var text: String? = null

    override fun toString() = listOfNotNull(formId, segmentationId, sentenceId, assetId, assetId?.let { position ?: 0L })
        .joinToString(":")

    class JsonAdapter : TypeAdapter<QuoteRef>() {
        override fun write(writer: JsonWriter, value: QuoteRef?) {
            if (value == null) writer.nullValue() else writer.value(value.toString())
        }

        override fun read(reader: JsonReader): QuoteRef? =
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                null
            } else fromString(reader.nextString())

        companion object {
            /** Reads the string form; null when the string isn't one. */
            fun fromString(string: String): QuoteRef? {
                val parts = string.split(":")
                if (parts.size != 3 && parts.size != 5) return null
                val sentenceId = parts[2].toIntOrNull() ?: return null
                return if (parts.size == 3) QuoteRef(parts[0], parts[1], sentenceId)
                else QuoteRef(parts[0], parts[1], sentenceId, parts[3], parts[4].toLongOrNull() ?: return null)
            }
        }
    }
}
