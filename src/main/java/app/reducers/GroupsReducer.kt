package app.reducers

import com.garvira.android.extensions.overwriteAt
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.GroupsActions
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.requests.GroupsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.GroupsState
import com.garvira.android.models.Group
import com.garvira.android.models.Request
import tw.geothings.rekotlin.Action

/**
 * Reading groups are kept by id, a later copy replacing an earlier one. A page of a group's
 * members, invitations or requests to join is placed at its offset (a placeholder where a page is
 * missing), and a count given replaces the one held; a missing count keeps it. Each group's
 * leaderboards are replaced whole. A book taken out of a group leaves its form list; a request to
 * join keeps its token in the group. A change of user forgets all.
 */
fun groupsReducer(action: Action, state: AppState): GroupsState {
    val groups = state.groups
    fun <V> Map<String, V>.plusIfNotNull(key: String, value: V?) = if (value == null) this else this + (key to value)
    val noRequest = Request("", type = Request.Type.UNKNOWN)
    return when (action) {
        is GroupsActions.SetGroup -> groups.copy(readingGroups = groups.readingGroups + (action.groupId to action.group))
        is GroupsActions.SetBatch -> groups.copy(readingGroups = groups.readingGroups + action.groups.associateBy { it.id })
        is GroupsActions.AddGroup -> groups.copy(readingGroups = groups.readingGroups + (action.group.id to action.group))
        is UsersActions.SetReadingGroups -> groups.copy(readingGroups = groups.readingGroups + action.groups.associateBy { it.id })
        is GroupsActions.SetGroupMembersCount -> groups.copy(membersCount = groups.membersCount.plusIfNotNull(action.groupId, action.count))
        is GroupsActions.SetBatchGroupMembersCount ->
            groups.copy(membersCount = groups.membersCount + action.counts.filterValues { it != null }.mapValues { it.value!! })
        is GroupsActions.SetGroupMembers -> groups.copy(
            members = groups.members + (action.groupId to groups.members[action.groupId].overwriteAt(action.members.map { it.user.id }, action.offset, "")),
            membersCount = groups.membersCount.plusIfNotNull(action.groupId, action.count),
        )
        is GroupsActions.SetGroupInvitations -> groups.copy(
            invitations = groups.invitations + (action.groupId to groups.invitations[action.groupId].overwriteAt(action.invitations, action.offset, noRequest)),
            invitationCount = groups.invitationCount.plusIfNotNull(action.groupId, action.count),
        )
        is GroupsActions.SetRequestsToJoin -> groups.copy(
            requests = groups.requests + (action.groupId to groups.requests[action.groupId].overwriteAt(action.requests, action.offset, noRequest)),
            requestsCount = groups.requestsCount.plusIfNotNull(action.groupId, action.count),
        )
        is GroupsActions.SetGroupRequest -> {
            val group = groups.readingGroups[action.groupId] ?: return groups
            val me = (group.me ?: Group.Me()).copy(request = action.request.token)
            groups.copy(readingGroups = groups.readingGroups + (group.id to group.copy(me = me)))
        }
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
