package com.garvira.android.network.models

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.annotations.JsonAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/** An answer whose content the caller ignores: any JSON value is accepted and kept as it is. */
@JsonAdapter(RawResponse.Adapter::class)
class RawResponse(val json: JsonElement) {

    class Adapter : TypeAdapter<RawResponse>() {
        override fun read(reader: JsonReader): RawResponse = RawResponse(JsonParser.parseReader(reader))

        override fun write(writer: JsonWriter, value: RawResponse?) {
            if (value == null) writer.nullValue() else Gson().toJson(value.json, writer)
        }
    }
}
