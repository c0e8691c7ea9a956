package com.garvira.android.flux.states

import java.util.UUID

/**
 * An id for something made on this device before the server gave it its own (a pending bookmark,
 * reaction or annotation); the reducers swap it for the server's id when the request succeeds.
 */
fun generateLocalId(): String = "LOCAL-" + UUID.randomUUID().toString()
