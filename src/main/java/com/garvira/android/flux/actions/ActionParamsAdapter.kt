/*
 * Gson type adapter for ActionParams. Reading parses one JSON object and uses its "type" string to
 * choose the concrete class. Writing serializes the value's runtime class.
 */
package com.garvira.android.flux.actions

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException

internal class ActionParamsAdapter : TypeAdapter<ActionParams>() {
	override fun read(reader: JsonReader): ActionParams? {
		// A JSON null yields null. A non-object value makes asJsonObject throw
		// IllegalStateException, which is rethrown as MalformedJsonException.
		val jo = try {
			JsonParser.parseReader(reader)?.takeUnless { it.isJsonNull }?.asJsonObject
		} catch (err: IllegalStateException) {
			throw MalformedJsonException(err)
		} ?: return null
		// The "type" field selects the concrete params class to deserialize into
		val type = try {
			// A "type" string that names no constant makes valueOf throw IllegalArgumentException,
			// which is reported as malformed JSON.
			ActionParams.Type.valueOf(jo.get("type").asJsonPrimitive.asString)
		} catch (err: IllegalStateException) {
			throw MalformedJsonException(err)
		} catch (err: IllegalArgumentException) {
			throw MalformedJsonException(err)
		}
		return type.parseJson(jo)
	}

	override fun write(writer: JsonWriter, value: ActionParams?) {
		if (value == null) {
			writer.nullValue()
		} else {
			// Passing value.javaClass makes Gson serialize the concrete class's own fields instead
			// of using the interface type.
			Gson().toJson(value, value.javaClass, writer)
		}
	}
}
