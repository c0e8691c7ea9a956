/*
 * Builds the next read-aloud slice of the app state from the current one for each dispatched
 * action. reduce starts from state.readAlouds, swaps in a copy for each recognised success action
 * and returns the slice unchanged for any other action. Read-alouds and replies are held in maps
 * by id. Paged id lists, one per form key and one per read-aloud, are built with merge and pruned
 * with minus. A Logout discards everything.
 */
package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.ReadAloudsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReadAloudsState
import com.garvira.android.flux.states.merge
import com.garvira.android.flux.states.minus
import tw.geothings.rekotlin.Action

object ReadAloudsReducer {
    fun reduce(action: Action, state: AppState): ReadAloudsState {
        var his = state.readAlouds

        if (action is ReadAloudsRequests.BatchFetchByIds.Success) {
            // Adding the mapped pairs to the map overwrites entries whose id already exists, so
            // refetched read-alouds replace older copies.
            his = his.copy(his.byId + action.readAlouds.map { Pair(it.readAloudId, it) })
        }
        else if (action is ReadAloudsRequests.FetchForForm.Success) {
            // Each combination of form, reading context and sort key keeps its own id list, so a
            // different sort order never mixes its results into another list.
            val key = ReadAloudsState.FormKey(action.formId, action.readingContext, action.sortKey)
            val data = merge(his.forForm[key], action.readAloudIds, action.offset, "", action.totalCount)
            his = his.copy(forForm = his.forForm + mapOf(key to data))
        }
        else if (action is ReadAloudsRequests.FetchRepliesForReadAloud.Success) {
            val data = his.repliesForReadAloud[action.readAloudId]
            his = his.copy(
                repliesById = his.repliesById + action.readAloudReplies.map { Pair(it.readAloudReplyId, it) },
                repliesForReadAloud = his.repliesForReadAloud + mapOf(
                    action.readAloudId to merge(
                        data,
                        action.readAloudReplies.map { it.readAloudReplyId },
                        action.offset, "", action.totalCount
                    )
                )
            )
        }
        else if (action is ReadAloudsRequests.Delete.Success) {
            his = his.copy(
                byId = his.byId - action.readAloudId,
                forForm = his.forForm.toMutableMap().apply {
                    // A deleted read-aloud is subtracted from every form list, not only the one it
                    // was fetched into.
                    his.forForm.entries.forEach {
                        this[it.key] = it.value - action.readAloudId
                    }
                }
            )
        }
        else if (action is ReadAloudsRequests.FetchReply.Success) {
            his = his.copy(repliesById = his.repliesById + mapOf(Pair(action.readAloudReply.readAloudReplyId, action.readAloudReply)))
        }
        else if (action is ReadAloudsRequests.DeleteReply.Success) {
            his = his.copy(repliesById = his.repliesById - action.readAloudReplyId)
            // If no reply list exists yet for this read-aloud, only the reply map changes and no
            // list is created.
            his.repliesForReadAloud[action.readAloudId]?.let {
                his = his.copy(repliesForReadAloud = his.repliesForReadAloud + mapOf(Pair(action.readAloudId, it - action.readAloudReplyId)))
            }
        }
        else if (action is AuthActions.Logout) {
            his = ReadAloudsState()
        }

        return his
    }
}
