package com.garvira.android.extensions

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException

/**
 * Provides the framework for a type adapter to deserialize a JSON object which is
 * distinguished by a [typeKey] key ("type" by default), where the value is used to triage the
 * type of object.
 * On serialisation, the type is determined by the instance type rather than by any key/value.
 */
internal abstract class JsonTypeAdapter<T>(private val typeKey: String = "type") : TypeAdapter<T>() {
    /**
     * Returns null for a null document. An IllegalStateException is rethrown as
     * MalformedJsonException carrying this adapter's class.
     */
    override fun read(reader: JsonReader): T? {
        val json: JsonObject? = try {
            JsonParser().parse(reader)?.takeUnless { it.isJsonNull }?.asJsonObject
        } catch (e: IllegalStateException) {
            throw MalformedJsonException("${this.javaClass}: parse error", e)
        }
        return if (json == null) null else {
            val type: String = try {
                // The type value is read under typeKey; when it cannot be read,
                // MalformedJsonException names that key.
                json.get(typeKey)?.asJsonPrimitive?.asString
                    ?: throw MalformedJsonException("${javaClass}: '$typeKey' key not found")
            } catch (e: IllegalStateException) {
                throw MalformedJsonException("${javaClass}: '$typeKey' key not found", e)
            }
            readObject(json, type)
        }
    }

    @Throws(MalformedJsonException::class)
    protected abstract fun readObject(json: JsonObject, type: String): T

    override fun write(writer: JsonWriter, value: T?) {
        if (value == null) writer.nullValue()
        else Gson().toJson(value, value::class.java, writer)
    }
}
