/*
 * Moshi adapter that maps android.graphics.RectF to a JSON object with short keys l, t, r and b
 * for left, top, right and bottom. It also maps JSON null to and from a null RectF.
 */
package com.garvira.gutenberg

import android.graphics.RectF

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

class RectFAdapter {
    @FromJson
    fun fromJson(reader: JsonReader): RectF? {
        if (reader.peek() == JsonReader.Token.NULL) {
            // Consumes the null token so the reader moves past it before returning.
            reader.nextNull<RectF>()
            return null
        }

        var l: Float? = null
        var t: Float? = null
        var r: Float? = null
        var b: Float? = null

        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> l = reader.nextDouble().toFloat()
                1 -> t = reader.nextDouble().toFloat()
                2 -> r = reader.nextDouble().toFloat()
                3 -> b = reader.nextDouble().toFloat()
                else -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        if (l == null || t == null || r == null || b == null) {
            throw JsonDataException()
        }

        return RectF(l, t, r, b)
    }

    @ToJson
    fun toJson(writer: JsonWriter, value: RectF?) {
        if (value == null) {
            writer.nullValue()
            return
        }

        writer.beginObject()
        writer.name("l").value(value.left)
        writer.name("t").value(value.top)
        writer.name("r").value(value.right)
        writer.name("b").value(value.bottom)
        writer.endObject()
    }

    private companion object {
        val options = JsonReader.Options.of("l", "t", "r", "b")
    }
}
