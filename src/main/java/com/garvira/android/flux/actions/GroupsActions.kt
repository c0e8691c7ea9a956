package com.garvira.android.flux.actions

import com.garvira.android.models.Group
import com.garvira.android.models.NestedUser
import com.garvira.android.models.Request
import com.garvira.android.network.models.HTTPUser
import tw.geothings.rekotlin.Action

/** What GroupsRequests learnt about reading groups; lists are pages from [offset] out of [count]. */
object GroupsActions {
    data class SetGroup(val groupId: String, val group: Group) : Action
    data class SetBatch(val groups: List<Group>) : Action
    /** The group [group] user [userId] created. */
    data class AddGroup(val userId: String, val group: Group) : Action
    data class SetGroupMembersCount(val groupId: String, val count: Int?) : Action
    /** Members count by group id. */
    data class SetBatchGroupMembersCount(val counts: Map<String, Int?>) : Action
    data class SetGroupMembers(val groupId: String, val members: List<NestedUser>, val count: Int?, val offset: Int) : Action
    data class SetGroupInvitations(val groupId: String, val invitations: List<Request>, val count: Int?, val offset: Int) : Action
    data class SetRequestsToJoin(val groupId: String, val requests: List<Request>, val count: Int?, val offset: Int) : Action
    /** The current user asked to join group [groupId]; [request] holds the token that revokes the request. */
    data class SetGroupRequest(val groupId: String, val request: HTTPUser.RequestToken) : Action
}
