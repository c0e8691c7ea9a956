package com.garvira.android.network.models

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import okhttp3.Headers

/**
 * One answer of a PUT /batch, in the order of the calls: `{status, headers: {name: value}, body}`.
 * [body] is read only from a 2xx answer, so an error answer (`{code, field}`) or a HEAD gives null.
 */
class BatchResponseItem<T>(val status: Int, val headers: Headers, val body: T?) {

    companion object {
        /**
         * The Gson adapter of BatchResponseItem<B>, where [bodyType] is B. T is the whole item type,
         * as a TypeAdapterFactory asks for it.
         */
        @Suppress("UNCHECKED_CAST")
        fun <T> createTypeAdapter(bodyType: TypeToken<*>, gson: Gson): TypeAdapter<T> =
            ItemAdapter(if (bodyType.rawType == Void::class.java) null else gson.getAdapter(bodyType))
                as TypeAdapter<T>
    }

    private class ItemAdapter<B>(private val bodyAdapter: TypeAdapter<B>?) : TypeAdapter<BatchResponseItem<B>>() {

        override fun read(reader: JsonReader): BatchResponseItem<B>? {
            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull()
                return null
            }
            var status = 200
            val headers = Headers.Builder()
            var body: JsonElement = JsonNull.INSTANCE
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "status", "code" -> status = reader.nextInt()
                    "headers" -> readHeaders(reader, headers)
                    "body" -> body = JsonParser.parseReader(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            val value = if (status in 200..299 && !body.isJsonNull) bodyAdapter?.fromJsonTree(body) else null
            return BatchResponseItem(status, headers.build(), value)
        }

        /** A header's value is a string, or a list of them; anything else is left out. */
        private fun readHeaders(reader: JsonReader, headers: Headers.Builder) {
            if (reader.peek() != JsonToken.BEGIN_OBJECT) return reader.skipValue()
            reader.beginObject()
            while (reader.hasNext()) {
                val name = reader.nextName()
                val element = JsonParser.parseReader(reader)
                val values = if (element.isJsonArray) element.asJsonArray.toList() else listOf(element)
                values.filter { it.isJsonPrimitive }.forEach { runCatching { headers.add(name, it.asString) } }
            }
            reader.endObject()
        }

        override fun write(writer: JsonWriter, value: BatchResponseItem<B>?) {
            if (value == null) {
                writer.nullValue()
                return
            }
            writer.beginObject().name("status").value(value.status.toLong())
            writer.name("headers").beginObject()
            value.headers.names().forEach { name ->
                val values = value.headers.values(name)
                if (values.size == 1) writer.name(name).value(values[0])
                else writer.name(name).beginArray().also { values.forEach { writer.value(it) } }.endArray()
            }
            writer.endObject()
            writer.name("body")
            val body = value.body
            if (body == null || bodyAdapter == null) writer.nullValue() else bodyAdapter.write(writer, body)
            writer.endObject()
        }
    }
}
