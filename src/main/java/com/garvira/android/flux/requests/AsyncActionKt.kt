/*
 * Dispatches an async action to a store, then suspends until its result or failure arrives.
 */
package com.garvira.android.flux.requests

import tw.geothings.rekotlin.StoreType

suspend fun <T> StoreType<*>.dispatchAndAwait(asyncAction: AsyncAction<out T>): T {
    dispatch(asyncAction)
    return asyncAction.awaitCompletion()
}
