package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.GroupsState
import tw.geothings.rekotlin.Action

/**
 * Reading groups are kept by id, a later copy replacing an earlier one; each group's leaderboards
 * are replaced whole. A book taken out of a group leaves its form list. A change of user forgets
 * all.
 */
fun groupsReducer(action: Action, state: AppState): GroupsState {
    val groups = state.groups
    return when (action) {
        is UsersActions.SetReadingGroups -> groups.copy(readingGroups = groups.readingGroups + action.groups.associateBy { it.id })
        is GroupsRequests.FetchPagesReadLeaderBoard.Success ->
            groups.copy(pagesLeaderBoard = groups.pagesLeaderBoard + (action.groupId to action.boards))
        is GroupsRequests.FetchContributionLeaderBoard.Success ->
            groups.copy(contributionBoard = groups.contributionBoard + (action.groupId to action.boards))
        is GroupsRequests.RemoveBookFromReadingGroup.Success -> {
            val group = groups.readingGroups[action.groupId] ?: return groups
            groups.copy(readingGroups = groups.readingGroups + (group.id to group.copy(forms = group.forms?.minus(action.formId))))
        }
        is AuthActions.SetAuth -> GroupsState()
        else -> groups
    }
}
