package com.garvira.android.network.models

import com.google.gson.Gson
import com.google.gson.JsonObject

/** Builds a JSON object body one field at a time, e.g. to change a single profile field. */
class RequestBodyBuilder {
    private val gson = Gson()
    private val json = JsonObject()

    /** A null value is sent as null, which clears the field. */
    fun put(name: String, value: Any?): RequestBodyBuilder = apply { json.add(name, gson.toJsonTree(value)) }

    fun toJsonObject(): JsonObject = json.deepCopy()
}
