package com.garvira.android.models

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Gson for a sealed class: the JSON of a subclass carries its name under [key], which the sealed
 * class also holds as a field so that a subclass written on its own keeps it; [kinds] maps each
 * name to its class, and a name not in it reads as [unknown]. Kotlin objects read back as
 * themselves.
 */
abstract class TypedJsonAdapter<T : Any>(
    private val key: String,
    private val kinds: Map<String, Class<out T>>,
    private val unknown: Class<out T>,
) : JsonSerializer<T>, JsonDeserializer<T> {
    private val gson = Gson()

    override fun serialize(src: T, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        gson.toJsonTree(src, src.javaClass).asJsonObject.apply {
            kinds.entries.firstOrNull { it.value == src.javaClass }?.let { addProperty(key, it.key) }
        }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        val name = (json as? JsonObject)?.get(key)?.takeIf { it.isJsonPrimitive }?.asString
        val kind = kinds[name] ?: unknown
        val instance = kind.declaredFields.firstOrNull { it.name == "INSTANCE" && java.lang.reflect.Modifier.isStatic(it.modifiers) }
        return instance?.let { kind.cast(it.get(null)) } ?: gson.fromJson(json, kind)
    }
}
