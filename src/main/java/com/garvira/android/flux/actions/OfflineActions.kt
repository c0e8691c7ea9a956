package com.garvira.android.flux.actions

import tw.geothings.rekotlin.Action

/** Requests kept until they reach the server: offlineMiddleware hands each to OfflineWorker. */
object OfflineActions {
    data class Enqueue(val actionParams: ActionParams) : Action
    /** The requests done or cancelled, removed from the queue. */
    data class Dequeue(val actionParams: List<ActionParams>) : Action
}
