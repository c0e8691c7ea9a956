package com.garvira.android.flux.requests

import redux.Store

suspend fun <T> Store<*>.dispatchAndAwait(asyncAction: AsyncAction<out T>): T {
    dispatch(asyncAction)
    // Suspends until the action's result is set, rethrowing any failure.
    return asyncAction.awaitCompletion()
}
