/*
 * Keeps the queue of pending offline request parameters: Enqueue adds action.actionParams, Dequeue
 * subtracts it, and any other action returns the existing state without making a copy.
 */
package app.reducers

import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.OfflineState
import tw.geothings.rekotlin.Action

fun reduceOffline(action: Action, state: AppState): OfflineState {
    var offlineState = state.offline
    val list = when (action) {
        is OfflineActions.Enqueue -> {
            offlineState.pendingRequests + action.actionParams
        }
        is OfflineActions.Dequeue -> {
            offlineState.pendingRequests - action.actionParams
        }
        else -> return offlineState
    }

    offlineState = offlineState.copy(pendingRequests = list)
    return offlineState
}
