/*
 * Keeps comments in a map keyed by id. Batches from SetComments or SetFeedComments and single ones
 * from SetComment overwrite any cached comment with the same id. Every other action returns the
 * slice unchanged.
 */
package app.reducers

import com.garvira.android.flux.actions.CommentActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.CommentState
import tw.geothings.rekotlin.Action

fun commentsReducer(action: Action, state: AppState): CommentState =
    when (action) {
        is CommentActions.SetComments -> {
            // If a batch repeats an id, associateBy keeps the last comment with it.
            state.comments.copy(
                objects = state.comments.objects
                        + action.comments.associateBy { it.id }
            )
        }

        is CommentActions.SetFeedComments -> {
            state.comments.copy(
                objects = state.comments.objects
                        + action.comments.associateBy { it.id }
            )
        }

        is CommentActions.SetComment -> {
            state.comments.copy(
                objects = state.comments.objects +
                        (action.comment.id to action.comment)
            )
        }
        else -> state.comments
    }
