/*
 * Derives the authors slice of AppState from each dispatched action. Fetched pages of form ids are
 * merged into a per-author paged list, and single or batched authors are upserted by id. Setting
 * auth empties the author map, and actions it does not match leave the slice unchanged.
 */
package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AuthorsState
import com.garvira.android.flux.states.merge
import tw.geothings.rekotlin.Action

fun authorsReducer(action: Action, state: AppState): AuthorsState {
    var newState = state.authors
    when (action) {
        is AuthorActions.FetchForms.Success -> {
            val forms = merge(
                newState.authorForms[action.authorId],
                action.formIds,
                action.offset,
                "",
                action.totalCount
            )
            // Returns at once; adding the pair to the map replaces any earlier paged list stored
            // for this author.
            return newState.copy(authorForms = newState.authorForms + (action.authorId to forms))
        }
        is AuthorActions.SetAuthor -> newState =
            newState.copy(authors = newState.authors + (action.author.id to action.author))
        is AuthorActions.SetBatch -> newState =
            newState.copy(authors = newState.authors + action.authors.associate { it.id to it })
        is AuthActions.SetAuth -> newState = newState.copy(authors = mapOf())
    }

    // SetAuth clears only the authors map, so cached authorForms remain after it.
    return newState
}
