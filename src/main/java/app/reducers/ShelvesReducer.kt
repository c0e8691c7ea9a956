package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.ShelvesAction
import com.garvira.android.flux.requests.ShelvesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.PagedData
import com.garvira.android.flux.states.ShelvesState
import com.garvira.android.flux.states.merge
import com.garvira.android.flux.states.minus
import com.garvira.android.models.RelativeCount
import tw.geothings.rekotlin.Action

/**
 * Shelves are kept by id. A page of a user's shelves, of a shelf's forms or of a built-in shelf's
 * forms is placed at its offset ("" where a page is missing). The shelves last changed replace
 * those held, out of the user's shelves' total when known. A form taken off a shelf leaves its list
 * and one is taken from its total. The order chosen for a shelf's forms is kept by the shelf's key. A change of user
 * forgets all but the orders chosen.
 */
fun shelvesReducer(action: Action, state: AppState): ShelvesState {
    val shelves = state.shelves
    return when (action) {
        is ShelvesRequests.FetchShelvesForUser.Success -> shelves.copy(
            objects = shelves.objects + action.shelves.associateBy { it.id },
            customUserShelves = shelves.customUserShelves + (action.userId to
                merge(shelves.customUserShelves[action.userId], action.shelves.map { it.id }, action.offset, "", action.totalCount)),
        )
        is ShelvesRequests.FetchLastModifiedShelves.Success -> shelves.copy(
            objects = shelves.objects + action.shelves.associateBy { it.id },
            lastModifiedShelves = shelves.lastModifiedShelves + (action.userId to
                PagedData(action.shelves.map { it.id }, shelves.customUserShelves[action.userId]?.totalCount ?: RelativeCount.eq(action.shelves.size))),
        )
        is ShelvesRequests.GetShelfForms.Success -> shelves.copy(
            formIdsInShelf = shelves.formIdsInShelf + (action.shelfId to
                merge(shelves.formIdsInShelf[action.shelfId], action.formIds, action.offset, "", action.totalCount)),
        )
        is ShelvesRequests.FetchSlugShelfFormsRequest.Success -> {
            val byUser = shelves.slugUserShelves[action.userId].orEmpty()
            val forms = merge(byUser[action.slug], action.formsIds, action.offset, "", action.totalCount)
            shelves.copy(slugUserShelves = shelves.slugUserShelves + (action.userId to byUser + (action.slug to forms)))
        }
        is ShelvesRequests.RemoveFormFromShelf.Success -> shelves.formIdsInShelf[action.shelfId]?.let {
            shelves.copy(formIdsInShelf = shelves.formIdsInShelf + (action.shelfId to it - action.formId))
        } ?: shelves
        is ShelvesRequests.RemoveFormFromUserShelf.Success -> {
            val byUser = shelves.slugUserShelves[action.userId].orEmpty()
            byUser[action.slug]?.let {
                shelves.copy(slugUserShelves = shelves.slugUserShelves + (action.userId to byUser + (action.slug to it - action.formId)))
            } ?: shelves
        }
        // A new shelf is the user's last changed one.
        is ShelvesRequests.CreateShelf.Success -> shelves.copy(objects = shelves.objects + (action.shelf.id to action.shelf),
            lastModifiedShelves = state.auth.id?.let { id -> shelves.lastModifiedShelves[id]?.let { shelves.lastModifiedShelves +
                (id to PagedData(listOf(action.shelf.id) + it.items.orEmpty(), it.totalCount?.let { c -> RelativeCount(c.value + 1, c.relation) })) } } ?: shelves.lastModifiedShelves)
        is ShelvesAction.SetShelfFilter -> shelves.copy(sortingShelfParams = shelves.sortingShelfParams + (action.shelfKey to action.sort))
        is AuthActions.SetAuth -> ShelvesState(sortingShelfParams = shelves.sortingShelfParams)
        else -> shelves
    }
}
