package com.garvira.android.extensions

import app.auth.AppConfig
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.google.gson.stream.MalformedJsonException

/**
 * Failures in either parsing stage are rethrown as MalformedJsonException naming the concrete adapter class.
 */
abstract class JsonObjectAdapter<T>: TypeAdapter<T>()
{
	protected abstract fun parseJsonObject(gson: Gson, obj: JsonObject): T?

	override fun read(reader: JsonReader): T?
	{
		val jsonParser = JsonParser()
		val jsonObject = try
		{
			jsonParser.parse(reader)?.asJsonObject
		}
		catch (e: IllegalStateException)
		{
			throw MalformedJsonException("${this.javaClass}: parse error", e)
		}
		return jsonObject?.run {
			try
			{
				this@JsonObjectAdapter.parseJsonObject(AppConfig.gson.create(), this)
			}
			catch (e: Exception)
			{
				throw MalformedJsonException("${this@JsonObjectAdapter.javaClass}: parse error", e)
			}
		}
	}

	override fun write(writer: JsonWriter, value: T?)
	{
		if (value == null)
		{
			writer.nullValue()
		}
		else
		{
			// Writing uses a separately built Gson, not one from AppConfig.gson as
			// reading does.
			val encoder = Gson()
			encoder.toJson(value, value.javaClass, writer)
		}
	}
}
