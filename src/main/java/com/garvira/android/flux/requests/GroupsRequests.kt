/*
 * Wraps each reading-group server call in its own request object, and turns the response into
 * store actions, toasts or follow-up requests. Each class picks its endpoint in buildRequestCall
 * and returns null when no call should be made. Its onSuccess or onFailure then dispatches
 * results, using the response body, the response headers, or both. Classes that also implement
 * ReportedAction supply an analytics event, and some of them read the current AppState to build
 * it. Paged fetches pass along their offset and a total count read from the headers, while batch
 * fetches pack several sub-requests into one JSON body.
 */
package com.garvira.android.flux.requests

import com.google.gson.Gson
import app.analytics.Action as AnalyticsEvent
import app.analytics.formMetadata
import app.api.ApiException
import app.api.GarviraApiService
import retrofit2.Call
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.xGarviraCount
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.GroupsActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ContributionBoard
import com.garvira.android.models.Group
import com.garvira.android.models.NestedUser
import com.garvira.android.models.PagesReadBoard
import com.garvira.android.models.Request
import com.garvira.android.models.User
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.NameBody
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.RequestBodyBuilder
import com.garvira.android.network.models.UserIdsBody
import java.net.HttpURLConnection
import okhttp3.RequestBody
import okhttp3.Headers
import okhttp3.MediaType
import app.resources.StringIds
import tw.geothings.rekotlin.Action

class GroupsRequests {

    /**
     * Loads one group and stores it under the requested id. When fetchForms is true it also starts
     * a batch fetch of the group's forms; if the group has no forms list, nothing more is
     * requested.
     */
    class Fetch(private val id: String, private val fetchForms: Boolean = false) : DragonstoneRequest<Group>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Group> = client.getGroup(id)

        override fun onSuccess(result: Group, headers: Headers) {
            dispatch(GroupsActions.SetGroup(id, result))
            if (fetchForms)
                result.forms?.let { dispatch(FormsRequests.BatchFetch(it)) }
        }
    }

    /**
     * Fetches the pages-read leaderboard for a group and then requests every user listed on it.
     */
    class FetchPagesReadLeaderBoard(private val groupId: String) :
        DragonstoneRequest<List<PagesReadBoard>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<PagesReadBoard>> =
            client.getPagesReadLeaderboard(groupId)

        override fun onSuccess(result: List<PagesReadBoard>, headers: Headers) {
            super.onSuccess(result, headers)
            // Asks for the users named on the boards so their profiles can be loaded. This is
            // dispatched before Success, and duplicate user ids are passed through as they appear.
            dispatch(UserRequests.BatchFetch(result.map { it.userId }))
            dispatch(Success(groupId, result))
        }

        /**
         * Carries the group id so the boards can be stored against the group they belong to.
         */
        data class Success(val groupId: String, val boards: List<PagesReadBoard>) : Action
    }

    /**
     * Same flow as the pages-read leaderboard, but for the contribution board.
     */
    class FetchContributionLeaderBoard(private val groupId: String) :
        DragonstoneRequest<List<ContributionBoard>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<ContributionBoard>> =
            client.getGroupContributionBoard(groupId)

        override fun onSuccess(result: List<ContributionBoard>, headers: Headers) {
            super.onSuccess(result, headers)
            dispatch(UserRequests.BatchFetch(result.map { it.userId }))
            dispatch(Success(groupId, result))
        }

        /**
         * Success action keyed by group id, holding the contribution boards.
         */
        data class Success(val groupId: String, val boards: List<ContributionBoard>) : Action
    }

    /**
     * Finds a group's member count without a response body. The count is read only from the
     * response headers via xGarviraCount, which is why the result type is Void.
     */
    class FetchMembersCount(private val id: String) : DragonstoneRequest<Void>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Void> = client.checkGroupUsers(id)

        override fun onSuccess(headers: Headers) {
            dispatch(GroupsActions.SetGroupMembersCount(id, headers.xGarviraCount()))
        }
    }

    class BatchFetchMembersCount(private val groupsIds: List<String>) :
        DragonstoneRequest<List<BatchResponseItem<Void>>>() {
        // One HEAD request per group in a single batch call; each count is read from its response headers.
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Void>>>? {
            // With no ids, no batch call is built at all, so an empty request is never sent.
            if (groupsIds.isEmpty()) return null
            // Each sub-request targets the users path of one group. Its position in the list is
            // what later ties the response back to that group.
            val batches = groupsIds.map { Batch("HEAD", "/reading-groups/$it/users") }
            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(batches))
            return client.batchVoidResults(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<Void>>, headers: Headers) {
            // Pairs responses with ids by index, so the response order must match the request
            // order. For example, ids [a, b] give {a: countA, b: countB}. If an id appears twice,
            // toMap keeps the count from the later position.
            val counts = result.mapIndexed { i, item ->
                groupsIds[i] to item.headers.xGarviraCount()
            }.toMap()
            dispatch(GroupsActions.SetBatchGroupMembersCount(counts))
        }
    }

    /**
     * Fetches one page of members, 50 per page from offset 0 unless told otherwise.
     */
    class FetchMembers(private val groupId: String, private val offset: Int = 0, private val limit: Int = 50) :
        DragonstoneRequest<List<NestedUser>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<NestedUser>> =
            client.getGroupUsers(groupId, offset, limit)

        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            // Passes the offset along with the header total, so the stored member list can place
            // this page correctly and know how many members exist in all.
            dispatch(
                GroupsActions.SetGroupMembers(groupId, result, headers.xGarviraCount(), offset)
            )
        }
    }

    /**
     * Invites the given users to the group in one call and confirms this with a toast when it
     * succeeds.
     */
    class SendInvitations(
        private val id: String,
        private val usersIds: List<String>
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction("Invite to Reading Group")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.addGroupUsers(id, UserIdsBody(usersIds))

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.invites_sent)))
        }
    }

    /**
     * Fetches one page of a group's pending invitations. It uses the same offset, limit and
     * header-count pattern as FetchMembers.
     */
    class FetchInvitations(private val groupId: String, private val offset: Int = 0, private val limit: Int = 50) :
        DragonstoneRequest<List<Request>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<Request>> =
            client.getGroupInvitations(groupId, offset, limit)

        override fun onSuccess(result: List<Request>, headers: Headers) {
            dispatch(GroupsActions.SetGroupInvitations(groupId, result, headers.xGarviraCount(), offset))
        }
    }

    /**
     * Accepts an invitation by its token alone; the server call uses only the token. On success it
     * shows a confirmation toast.
     */
    class AcceptGroupInvitation(
        val userId: String,
        val token: String,
        val readingGroup: Group
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction("Accept Reading Group Invitation")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.acceptInvitation(token)

        override fun onSuccess(headers: Headers) {
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.group_invitation_accepted_toast)))
        }
    }

    /**
     * Declines an invitation by deleting it through its token. It uses the same endpoint as the
     * revoke, decline and cancel requests below, and differs only in its analytics label.
     */
    class DeleteGroupRequest(val userId: String, val token: String, val groupId: String) :
        DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction("Decline Reading Group Invitation")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.deleteInvitation(token)
    }

    /**
     * Fetches one page of requests to join a group. The page's offset and the header total are
     * stored with the result.
     */
    class FetchRequestsToJoin(private val groupId: String, private val offset: Int = 0, private val limit: Int = 50) :
        DragonstoneRequest<List<Request>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<Request>> =
            client.getGroupRequests(groupId, offset, limit)

        override fun onSuccess(result: List<Request>, headers: Headers) {
            dispatch(GroupsActions.SetRequestsToJoin(groupId, result, headers.xGarviraCount(), offset))
        }
    }

    /**
     * Updates one field of a group. The JSON body holds a single entry whose key is field and
     * whose value is value, so T must be something RequestBodyBuilder.put accepts.
     */
    class UpdateGroup<T>(val groupId: String, val field: String, val value: T) :
        DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> {
            val data = RequestBodyBuilder().put(field, value).toJsonObject()
            return client.updateGroup(groupId, data)
        }
    }

    class SendRequestToJoinReadingGroup(
        val groupId: String
    ) : DragonstoneRequest<HTTPUser.RequestToken>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction("Request Reading Group Access")

        /**
         * Needs the signed-in user's id to make the request.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<HTTPUser.RequestToken>? {
            val userId = state.auth.id
            // When no user is signed in, this dispatches a login request that carries this same
            // request, and returns null so that no call is made yet.
            return if (userId == null) {
                dispatch(AuthActions.RequestLogin(this))
                null
            } else client.requestGroupAccess(groupId, userId)
        }

        /**
         * Stores the returned request token against the group, which lets the request be revoked
         * later by that token.
         */
        override fun onSuccess(result: HTTPUser.RequestToken, headers: Headers) {
            dispatch(GroupsActions.SetGroupRequest(groupId, result))
        }
    }

    /**
     * Withdraws the user's own request to join. It deletes the request by token through the same
     * endpoint used for declining invitations.
     */
    class RevokeRequestToJoinReadingGroup(
        val groupId: String,
        val token: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction("Cancel Reading Group Access Request")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.deleteInvitation(token)
    }

    /**
     * Creates a new reading group with the given name.
     */
    class CreateGroup(val name: String) : DragonstoneRequest<Group>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction("Create Reading Group")

        override fun buildRequestCall(client: GarviraApiService): Call<Group> =
            client.createReadingGroup(NameBody(name))

        override fun onFailure(error: Throwable) {
            dispatch(
                FeedbackAction.ShowToast(
                    getAppContext().getString(
                        when ((error as? ApiException)?.code()) {
                            HttpURLConnection.HTTP_NOT_ACCEPTABLE -> StringIds.name_or_title_already_in_use
                            else -> StringIds.error_message
                        }
                    )
                )
            )
        }

        override fun onSuccess(result: Group, headers: Headers) {
            // The new group is added under the signed-in user's id. If nobody is signed in by the
            // time the response arrives, the result is dropped.
            state.auth.id?.let { dispatch(GroupsActions.AddGroup(it, result)) }
        }

    }

    /**
     * Accepts another user's request to join. It uses the same acceptInvitation(token) endpoint as
     * accepting an invitation, but shows a different toast.
     */
    class AcceptGroupRequest(
        val user: User,
        val token: String,
        val groupId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction("Accept Reading Group Access Request")

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.acceptInvitation(token)

        override fun onSuccess(headers: Headers) {
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.group_request_accepted)))
        }
    }

    class DeclineGroupRequest(val token: String, val groupId: String, private val requestType: Request.Type) :
        DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * The analytics label depends on the request type. Any type other than the two handled
         * here produces an empty label.
         */
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction(
            when (requestType) {
                Request.Type.GROUP_INVITATION -> "Decline Reading Group Invitation"
                Request.Type.GROUP_REQUEST -> "Decline Reading Group Access Request"
                else -> ""
            }
        )

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.deleteInvitation(token)
    }

    /**
     * Adds a book (form) to the group. The analytics event includes the form's metadata only if
     * that form is already in the store; otherwise the metadata is null.
     */
    class AddBookToReadingGroup(private val groupId: String, val formId: String) :
        DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction(
            "Add Book to Reading Group",
            state.forms.objects[formId]?.let { formMetadata(it) }
        )

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.updateGroupForms(groupId, formId)

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.reading_group_book_add_success)))
        }
    }

    /**
     * Removes a book (form) from the group. On failure it shows an error toast, and on success it
     * confirms the removal and dispatches Success.
     */
    class RemoveBookFromReadingGroup(
        private val groupId: String,
        private val formId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction(
            "Remove Book from Reading Group",
            state.forms.objects[formId]?.let { formMetadata(it) }
        )

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.removeGroupForm(groupId, formId)

        override fun onFailure(error: Throwable) {
            // The base failure handling still runs before the extra error toast is shown.
            super.onFailure(error)
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.error_message)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.reading_group_book_removed_success)))
            // Dispatched after the toast, with the group and form ids, so stored state can drop
            // that book from the group.
            dispatch(Success(groupId, formId))
        }

        data class Success(val groupId: String, val formId: String) : Action
    }

    /**
     * Removes one user from the group by user id and group id.
     */
    class RemoveMember(
        val userId: String,
        val groupId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState) = AnalyticsEvent.MapAction("Remove Reading Group Member")
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> = client.removeGroupUser(groupId, userId)
    }

    class RemovePendingInvitation(val token: String, val groupId: String) :
        DragonstoneRequest<RawResponse>(), ReportedAction {
        /**
         * Chooses the analytics label by checking where the token is found in the stored state.
         * Invitations are checked first, so a token found in both lists is reported as an
         * invitation. A token found in neither gives an empty label.
         */
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction {
            val invitations = state.groups.invitations[groupId] ?: emptyList()
            val requests = state.groups.requests[groupId] ?: emptyList()
            return AnalyticsEvent.MapAction(
                when {
                    invitations.any { it.token == token } -> "Cancel Reading Group Invitation"
                    requests.any { it.token == token } -> "Cancel Reading Group Access Request"
                    else -> ""
                }
            )
        }

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> = client.deleteInvitation(token)
    }

    /**
     * Fetches several groups in one batch call made of GET sub-requests, and skips the call
     * entirely when the id list is empty.
     */
    class BatchFetch(private val ids: List<String>) : DragonstoneRequest<List<BatchResponseItem<Group>>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Group>>>? {
            if (ids.isEmpty()) return null
            val batches = ids.map { Batch("GET", "/reading-groups/$it") }
            val body = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(batches))
            return client.batchFetchGroups(body)
        }

        override fun onSuccess(result: List<BatchResponseItem<Group>>, headers: Headers) {
            // Items without a body are dropped, so SetBatch may hold fewer groups than the ids
            // that were asked for.
            dispatch(GroupsActions.SetBatch(result.mapNotNull { it.body }))
        }
    }
}
