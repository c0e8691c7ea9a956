/*
 * Turns ReadingActivitySource values into Gson JSON trees and back. Writing emits the fields of
 * the value's own subclass. Reading picks Form, User or Course from the "type" string, then lets a
 * plain Gson fill that class.
 */
package com.garvira.android.models

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * The JSON of a ReadingActivitySource is that of its class, whose "type" field ("form", "user",
 * "course") tells which class to read back.
 */
class ReadingActivitySourceAdapter : JsonSerializer<ReadingActivitySource>, JsonDeserializer<ReadingActivitySource> {
    private val gson = Gson()

    /**
     * Passing src.javaClass makes Gson write the subclass's fields, not only those of the declared
     * type.
     */
    override fun serialize(src: ReadingActivitySource, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        gson.toJsonTree(src, src.javaClass)

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ReadingActivitySource {
        // A non-object, a missing or non-primitive "type", or any other string throws
        // JsonParseException; {"type":"group"} fails naming "group", a missing type names "null".
        val kind = when (val type = (json as? JsonObject)?.get("type")?.takeIf { it.isJsonPrimitive }?.asString) {
            "form" -> ReadingActivitySource.Form::class.java
            "user" -> ReadingActivitySource.User::class.java
            "course" -> ReadingActivitySource.Course::class.java
            else -> throw JsonParseException("Unknown reading activity source type: $type")
        }
        return gson.fromJson(json, kind)
    }
}
