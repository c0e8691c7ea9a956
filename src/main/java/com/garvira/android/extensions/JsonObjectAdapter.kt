package com.garvira.android.extensions

import app.AppConf

/**
 * Failures in either parsing stage are rethrown as g9.d_2 naming the concrete adapter class.
 */
abstract class JsonObjectAdapter<T>: a9.w_2<T>()
{
	protected abstract fun parseJsonObject(gson: a9.f_2, obj: a9.o_2): T?

	override fun read(reader: g9.a_2): T?
	{
		val jsonParser = a9.q_2()
		val jsonObject = try
		{
			jsonParser.a(reader)?.e()
		}
		catch (e: IllegalStateException)
		{
			throw g9.d_2("${this.javaClass}: parse error", e)
		}
		return jsonObject?.run {
			try
			{
				this@JsonObjectAdapter.parseJsonObject(AppConf.customGsonBuilder.b(), this)
			}
			catch (e: Exception)
			{
				throw g9.d_2("${this@JsonObjectAdapter.javaClass}: parse error", e)
			}
		}
	}

	override fun write(writer: g9.c_2, value: T?)
	{
		if (value == null)
		{
			writer.o()
		}
		else
		{
			// Writing uses a separately built a9.f_2, not one from AppConf.customGsonBuilder as
			// reading does.
			val encoder = a9.f_2()
			encoder.z(value, value.javaClass, writer)
		}
	}
}
