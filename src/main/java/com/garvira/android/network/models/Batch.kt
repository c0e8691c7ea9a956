package com.garvira.android.network.models

/**
 * One call of a PUT /batch list, e.g. `Batch("GET", "/forms/f1")`. Some callers name the path
 * relativeUrl; either way it is sent as "path".
 */
class Batch(val method: String, path: String? = null, relativeUrl: String? = null) {
    val path: String = requireNotNull(path ?: relativeUrl) { "a batch call needs a path" }
}
