/*
 * Defines the user-related network requests as nested DragonstoneRequest subclasses. Each one
 * builds its Retrofit call in buildRequestCall and, once a response arrives, turns the body and
 * headers into Actions passed to dispatch. Some successes chain follow-up requests: a fetched user
 * loads its schools, accepting a friend request also follows that user, and purchases load their
 * forms. Paged fetches pass offset and limit through and report totals read from response headers.
 * Mutating requests that implement ReportedAction also describe an analytics event built from the
 * current AppState.
 */
package com.garvira.android.flux.requests

import app.analytics.Action as AnalyticsEvent
import app.api.ApiException
import app.api.GarviraApiService
import app.auth.AppConfig
import com.garvira.android.extensions.filterNonNullValues
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.extensions.xGarviraCount
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.extensions.xGarviraPrivacy
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.actions.ReportedAction
import com.garvira.android.flux.actions.UsersActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AuthorStats
import com.garvira.android.models.Course
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.Group
import com.garvira.android.models.NestedUser
import com.garvira.android.models.PaymentIntentResponse
import com.garvira.android.models.PrivacyContainer
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Profile
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.ReadingCategoryPreferences
import com.garvira.android.models.ReadingHourPreferences
import com.garvira.android.models.ReadingObjectives
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Request
import com.garvira.android.models.Review
import com.garvira.android.models.School
import com.garvira.android.models.User
import com.garvira.android.models.UserName
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.PrivacyValueBody
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.RequestBodyBuilder
import com.google.gson.Gson
import tw.geothings.rekotlin.Action
import java.util.Calendar
import java.util.concurrent.CancellationException
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call

object UserRequests {

    /**
     * Loads one user by id, stores it with SetUser, then chains FetchSchools for result.id with
     * its defaults (offset 0, limit 100, libraries included). Because the chain uses the id from
     * the response, the schools follow whatever user the server returned.
     */
    class Fetch(
        private val id: String
    ) : DragonstoneRequest<User>() {

        override fun buildRequestCall(client: GarviraApiService) = client.getUser(id)

        override fun onSuccess(result: User, headers: Headers) {
            dispatch(UsersActions.SetUser(result))
            dispatch(FetchSchools(result.id))
        }
    }

    /**
     * Fetches several users in one batched HTTP call. Each id becomes its own GET sub-request
     * inside a single JSON body.
     */
    class BatchFetch(private val ids: List<String>) : DragonstoneRequest<List<BatchResponseItem<User>>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<User>>>? {
            // With no ids there is nothing to send, so no call is built. FetchCourses relies on
            // this when none of its courses list any students.
            if (ids.isEmpty()) {
                return null
            }
            // For ids ["a", "b"] the body is a JSON array of two Batch entries whose paths are
            // /users/a and /users/b, each with method GET.
            val requestBody = RequestBody.create(
                MediaType.parse("application/json"),
                Gson().toJson(ids.map { Batch("GET", "/users/$it") })
            )
            return client.batchFetchUsers(requestBody)
        }

        override fun onSuccess(result: List<BatchResponseItem<User>>, headers: Headers) {
            // Sub-responses without a body are dropped, so SetBatch can hold fewer users than were
            // asked for, and a user that failed is simply missing.
            val users = result.mapNotNull { it.body }
            dispatch(UsersActions.SetBatch(users))
        }
    }

    /**
     * Checks whether a username is taken. A 404 counts as an answer, not an error: it means the
     * name does not exist.
     */
    @RequestAction.Unreported(httpCodes = [404])
    class Lookup(val username: String): DragonstoneRequest<Void>() {

        /**
         * Carries the checked username so a listener can match the reply to the name it asked
         * about, even if several lookups are in flight.
         */
        data class Result(
            val username: String,
            val exists: Boolean
        ): Action

        override fun buildRequestCall(client: GarviraApiService): Call<Void>? {
            return client.checkUsernameAvailable(username)
        }

        /**
         * Only an ApiException with code 404 produces a Result (exists = false). Any other failure
         * dispatches nothing, so the state is left as it was.
         */
        override fun onFailure(error: Throwable) {
            when (error) {
                is ApiException -> {
                    when (error.code()) {
                        404 -> dispatch(Result(username, false))
                    }
                }
            }
        }

        /**
         * Any success response means the username exists, so Result is dispatched with exists =
         * true.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(Result(username, true))
        }
    }

    class FetchProfile(
        private val id: String
    ) : DragonstoneRequest<Profile>() {
        override fun buildRequestCall(client: GarviraApiService) = client.getProfile(id)

        /**
         * The profile is stored under the requested id, not an id read from the result. Pinned
         * forms, when present, are loaded in one batch.
         */
        override fun onSuccess(result: Profile, headers: Headers) {
            dispatch(UsersActions.SetProfile(id, result))
            result.pinnedForms?.let { pinnedForms ->
                dispatch(FormsRequests.BatchFetch(pinnedForms.value))
            }
        }
    }

    /**
     * Pages through a user's friends. A 403 is listed as unreported, which fits friend lists that
     * can be hidden by privacy.
     */
    @RequestAction.Unreported(httpCodes = [403])
    class FetchFriends(
        private val id: String,
        private val offset: Int,
        private val limit: Int
    ) : DragonstoneRequest<List<NestedUser>>() {

        override fun buildRequestCall(client: GarviraApiService) = client.getFriends(id, offset, limit)

        /**
         * The total from xGarviraCount and the privacy from xGarviraPrivacy both come from the
         * response headers and are stored with the page.
         */
        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(UsersActions.SetFriends(
                id,
                result,
                headers.xGarviraCount(),
                headers.xGarviraPrivacy
            ))
        }
    }

    /**
     * Reads only the follower total. The body is Void, so the count comes solely from the response
     * headers.
     */
    @RequestAction.Unreported(httpCodes = [403])
    class FetchFollowersCount(
        private val id: String
    ) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: GarviraApiService) = client.checkUserFollowers(id)

        override fun onSuccess(headers: Headers) {
            dispatch(UsersActions.SetFollowersCount(id, headers.xGarviraCount()))
        }
    }

    /**
     * Reads the friends-list privacy setting from the response headers of a check call. No body is
     * used.
     */
    class FetchFriendsPrivacy(
        private val id: String
    ) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: GarviraApiService) = client.checkUserFriends(id)

        override fun onSuccess(headers: Headers) {
            dispatch(UsersActions.SetFriendsPrivacy(id, headers.xGarviraPrivacy))
        }
    }

    /**
     * Same pattern as FetchFriendsPrivacy, applied to the following list.
     */
    class FetchFollowingPrivacy(
        private val id: String
    ) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: GarviraApiService) = client.checkUserFollowing(id)

        override fun onSuccess(headers: Headers) {
            dispatch(UsersActions.SetFollowingPrivacy(id, headers.xGarviraPrivacy))
        }
    }

    /**
     * Pages through followers. Unlike FetchFriends and FetchFollowing, it passes no privacy value
     * to its action.
     */
    class FetchFollowers(
        private val id: String,
        private val offset: Int,
        private val limit: Int
    ) : DragonstoneRequest<List<NestedUser>>() {

        override fun buildRequestCall(client: GarviraApiService) = client.getFollowers(id, offset, limit)

        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(UsersActions.SetFollowers(
                id,
                result,
                headers.xGarviraCount()
            ))
        }
    }

    class FetchFollowing(
        private val id: String,
        private val offset: Int,
        private val limit: Int
    ) : DragonstoneRequest<List<NestedUser>>() {

        override fun buildRequestCall(client: GarviraApiService) = client.getFollowing(id, offset, limit)

        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(UsersActions.SetFollowing(
                id,
                result,
                headers.xGarviraCount(),
                headers.xGarviraPrivacy
            ))
        }
    }

    /**
     * Fetches pending friend requests, along with the total from the response headers.
     * AcceptFriendRequest dispatches this again to refresh the list.
     */
    class FetchFriendsRequests(
        private val id: String
    ) : DragonstoneRequest<List<Request>>() {

        override fun buildRequestCall(client: GarviraApiService) = client.getFriendRequests(id)

        override fun onSuccess(result: List<Request>, headers: Headers) {
            dispatch(UsersActions.SetFriendsRequests(id, result, headers.xGarviraCount()))
        }
    }

    /**
     * Sends a friend request. On success it also follows the same user, so a pending friend is
     * always followed once the call succeeds.
     */
    class PostFriendRequest(
        val id: String,
        val friendId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction {
            return AnalyticsEvent.MapAction(
                name = "Add Friend"
            )
        }

        override fun buildRequestCall(client: GarviraApiService) = client.addFriend(id, friendId)

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(PostFollow(id, friendId))
        }
    }

    /**
     * Cancels a friend request. Only the token reaches the server; id and friendId are kept on the
     * object but are not sent.
     */
    class DeleteFriendRequest(
        val id: String,
        val friendId: String,
        val token: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction {
            return AnalyticsEvent.MapAction(
                "Cancel Friend Request"
            )
        }

        override fun buildRequestCall(client: GarviraApiService) = client.deleteInvitation(token)

        override fun onSuccess(result: RawResponse, headers: Headers) {}
    }

    /**
     * Removes a friend. On success it also unfollows that user, mirroring how PostFriendRequest
     * adds a follow.
     */
    class DeleteFriend(
        val id: String,
        val friendId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction {
            return AnalyticsEvent.MapAction(
                "Remove Friend"
            )
        }

        override fun buildRequestCall(client: GarviraApiService) = client.removeFriend(id, friendId)

        /**
         * The unfollow is dispatched only after the removal succeeds, so a failed removal leaves
         * the follow in place.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(DeleteFollow(id, friendId))
        }
    }

    /**
     * Follows a user. It is dispatched on its own and is also chained from PostFriendRequest and
     * AcceptFriendRequest.
     */
    class PostFollow(
        val id: String,
        val friendId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction {
            return AnalyticsEvent.MapAction(
                "Follow User"
            )
        }

        override fun buildRequestCall(client: GarviraApiService) = client.followUser(id, friendId)

        override fun onSuccess(headers: Headers) {}
    }

    /**
     * Unfollows a user. Besides direct use, DeleteFriend chains it after a friend is removed.
     */
    class DeleteFollow(
        val id: String,
        val friendId: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction {
            return AnalyticsEvent.MapAction(
                "Unfollow User"
            )
        }

        override fun buildRequestCall(client: GarviraApiService) = client.unfollowUser(id, friendId)

        override fun onSuccess(result: RawResponse, headers: Headers) {}
    }

    /**
     * Accepts an invitation by its token. On success it re-fetches the user's friend requests so
     * the accepted one leaves the list, then follows the new friend.
     */
    class AcceptFriendRequest(
        val id: String,
        val friendId: String,
        val token: String
    ) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction  {
            return AnalyticsEvent.MapAction(
                "Accept Friend Request"
            )
        }

        override fun buildRequestCall(client: GarviraApiService) = client.acceptInvitation(token)

        override fun onSuccess(headers: Headers) {
            dispatch(FetchFriendsRequests(id))
            dispatch(PostFollow(id, friendId))
        }
    }

    /**
     * Writes the friends-list privacy wrapped in PrivacyValueBody. Nothing is dispatched on
     * success.
     */
    class UpdateFriendsPrivacy(val id: String, val privacy: PrivacyValue) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: GarviraApiService) = client.updateFriends(id, PrivacyValueBody(privacy))

        override fun onSuccess(headers: Headers) {}
    }

    /**
     * Same as UpdateFriendsPrivacy, for the following list.
     */
    class UpdateFollowingPrivacy(
        val id: String,
        val privacy: PrivacyValue
    ) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: GarviraApiService) = client.updateFollowing(id, PrivacyValueBody(privacy))

        override fun onSuccess(headers: Headers) {}
    }

    /**
     * Updates a single profile field. The JSON body has exactly one key, name, whose value is the
     * given PrivacyContainer, which may be null.
     */
    class UpdateProfile<out T>(val id: String, val name: String, val value: PrivacyContainer<T>?) : DragonstoneRequest<RawResponse>() {

        override fun buildRequestCall(client: GarviraApiService) = client.updateProfile(
            id = id,
            profile = RequestBodyBuilder()
                .put(name, value)
                .toJsonObject()
        )

        override fun onSuccess(headers: Headers) {}
    }

    class FetchReadingGroups(
        private val id: String
    ) : DragonstoneRequest<List<Group>>() {

        override fun buildRequestCall(client: GarviraApiService) = client.getUserGroups(id)

        /**
         * Members counts are requested for every returned group before the groups themselves are
         * stored.
         */
        override fun onSuccess(result: List<Group>, headers: Headers) {
            dispatch(GroupsRequests.BatchFetchMembersCount(result.map { it.id }))

            dispatch(UsersActions.SetReadingGroups(id, result))
        }
    }

    class FetchReadingGroupsInvitations(
        private val id: String
    ) : DragonstoneRequest<List<Request>>() {

        override fun buildRequestCall(client: GarviraApiService) = client.getUserGroupInvitations(id)

        override fun onSuccess(result: List<Request>, headers: Headers) {
            dispatch(UsersActions.SetReadingGroupsInvitations(id, result))
        }
    }

    /**
     * Reads the annotation total from the response headers. The body is Void.
     */
    class FetchAnnotationsCount(
        private val id: String
    ) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: GarviraApiService) = client.checkUserAnnotations(id)

        override fun onSuccess(headers: Headers) {
            dispatch(UsersActions.SetAnnotationsCount(id, headers.xGarviraCount()))
        }
    }

    /**
     * Pages through a user's courses, 100 per page from offset 0 by default. It can optionally
     * load every listed student in one batch.
     */
    class FetchCourses(
        val userId: String,
        val sort: Course.Sort,
        val offset: Int = 0,
        val limit: Int = 100,
        val fetchStudents: Boolean = false
    ) : DragonstoneRequest<List<Course>>() {

        /**
         * Holds the request itself, so a reducer can read its sort, offset and limit when merging
         * a page.
         */
        data class Success(
            val request: FetchCourses,
            val courses: List<Course>,
            val totalCount: RelativeCount?
        ): Action

        /**
         * The service receives limit before offset here.
         */
        override fun buildRequestCall(client: GarviraApiService) =
            client.getUserCourses(userId, sort.key, limit, offset)

        override fun onSuccess(result: List<Course>, headers: Headers) {
            dispatch(Success(
                request = this@FetchCourses,
                courses = result,
                headers.xGarviraCountRelative()
            ))

            if (fetchStudents) {
                // Student id lists from all courses are joined together, and a null list counts as
                // empty. Duplicates are kept, so a student in two courses is requested twice. An
                // empty result builds no batch call.
                val studentIds = result.flatMap { it.studentIds ?: emptyList() }.toList()
                dispatch(BatchFetch(studentIds))
            }
        }
    }

    /**
     * Loads the courses a grant type applies to. A 400 is listed as unreported, yet every failure
     * is still dispatched as Failure below.
     */
    @RequestAction.Unreported(httpCodes = [400])
    class FetchGrantableCourses(
        val grantTypeSlug: String
    ) : DragonstoneRequest<List<GrantableCourse>>() {

        data class Success(
            val grantTypeSlug: String,
            val result: List<GrantableCourse>
        ) : Action
        data class Failure(
            val grantTypeSlug: String,
            val error: Throwable
        ) : Action

        override fun buildRequestCall(client: GarviraApiService) =
            client.getGrantableCourses(grantTypeSlug)

        /**
         * Any error, 400 or otherwise, is handed on tagged with the slug, so the UI can show it
         * per grant type.
         */
        override fun onFailure(error: Throwable) {
            dispatch(Failure(grantTypeSlug, error))
        }

        override fun onSuccess(
            result: List<GrantableCourse>,
            headers: Headers
        ) {
            dispatch(Success(grantTypeSlug, result))
        }
    }
    
    /**
     * Pages through classmates. The offset is passed on to SetClassmates so the page can be placed
     * correctly.
     */
    class FetchClassmates(
        val userId: String,
        val offset: Int,
        private val limit: Int
    ) : DragonstoneRequest<List<NestedUser>>() {
        /**
         * The service receives limit before offset here.
         */
        override fun buildRequestCall(client: GarviraApiService) =
            client.getClassmates(userId, limit, offset)

        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(UsersActions.SetClassmates(userId, offset, result, headers.xGarviraCount()))
        }
    }

    /**
     * Reads the classmate total from the response headers. The body is Void.
     */
    class FetchClassmatesCount(
        val userId: String
    ) : DragonstoneRequest<Void>() {

        override fun buildRequestCall(client: GarviraApiService) =
            client.checkUserClassmates(userId)

        override fun onSuccess(headers: Headers) {
            dispatch(UsersActions.SetClassmatesCount(userId, headers.xGarviraCount()))
        }
    }

    /**
     * Pages through a user's reviews, 100 per page from offset 0 by default. The offset and header
     * total go out with each page.
     */
    class FetchReviews(
        val userId: String,
        val offset: Int = 0,
        private val limit: Int = 100
    ) : DragonstoneRequest<List<Review>>() {
        override fun buildRequestCall(client: GarviraApiService) =
            client.getUserReviews(userId, limit, offset)

        override fun onSuccess(result: List<Review>, headers: Headers) {
            dispatch(UsersActions.SetReviews(userId, offset, result, headers.xGarviraCount()))
        }
    }

    /**
     * Pages through a user's schools. It can also load each school's library, but only when the
     * user is the signed-in user.
     */
    class FetchSchools(
        private val id: String,
        val offset: Int = 0,
        private val limit: Int = 100,
        private val fetchLibraries: Boolean = true
    ) : DragonstoneRequest<List<School>>() {

        /**
         * count is the header total, which may be null. offset lets a reducer append or replace
         * pages.
         */
        data class Success(
            val userId: String,
            val offset: Int,
            val response: List<School>,
            val count: Int?
        ) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<List<School>>? {
            // Schools are only fetched when the app settings allow it
            if (!AppConfig.isEducationPreRelease) {
                return null
            }
            return client.getUserSchools(id, limit, offset)
        }

        override fun onSuccess(result: List<School>, headers: Headers) {
            dispatch(
                Success(
                    userId = id,
                    offset = offset,
                    response = result,
                    count = headers.xGarviraCount()
                )
            )
            // Success is always dispatched first. Library loading can be switched off without
            // affecting it.
            if (!fetchLibraries) { return }
            // Libraries are loaded only for the signed-in user's own schools, so viewing someone
            // else's profile loads none.
            if (state.auth.id == id) {
                result.forEach {
                    // A school without an id is skipped.
                    it.id?.let { schoolId -> dispatch(SchoolRequests.FetchLibrary(schoolId)) }
                }
            }
        }
    }

    /**
     * Fetches reading statistics for several date ranges in one batched call. Each result is keyed
     * by its Calendar range pair.
     */
    class FetchReadingStatistics(
        private val userId: String,
        private val dateRanges: List<Pair<Calendar, Calendar>>
    ) : DragonstoneRequest<List<BatchResponseItem<ReadingStatistics>>>() {

        data class Success(
            val userId: String,
            val stats: Map<Pair<Calendar, Calendar>, ReadingStatistics>
        ) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<ReadingStatistics>>>? {
            // With no date ranges, no call is built.
            if (dateRanges.isEmpty()) {
                return null
            }

            // Each range becomes a GET of this prefix plus ReadingStatistics.getRangeKey(start,
            // end). The list order is kept in the batch body.
            val pathPrefix = "/users/$userId/statistics/"
            return client.batchFetchReadingStatistics(
                calls = RequestBody.create(
                    MediaType.parse("application/json"),
                    AppConfig.gson.create().toJson(dateRanges.map {
                        Batch(
                            method = "GET",
                            path = pathPrefix + ReadingStatistics.getRangeKey(it.first, it.second)
                        )
                    })
                )
            )
        }

        override fun onSuccess(
            result: List<BatchResponseItem<ReadingStatistics>>,
            headers: Headers
        ) {
            // Results are matched to ranges by position. take(result.size) caps the ranges at the
            // number of responses. For example, 3 ranges with 2 responses use only the first 2.
            // Any response with a null body is left out of the map.
            dispatch(
                Success(
                    userId = userId,
                    stats = dateRanges.take(result.size).mapIndexedNotNull { index, dates ->
                        result[index].body?.let {
                            dates to it
                        }
                    }.toMap()
                )
            )
        }
    }

    /**
     * Loads a user's all-time reading statistics and dispatches them tagged with the user id.
     */
    class FetchAllTimeReadingStats(
        private val userId: String
    ) : DragonstoneRequest<ReadingStatistics>() {

        data class Success(val userId: String, val stats: ReadingStatistics) : Action

        override fun buildRequestCall(client: GarviraApiService) = client.getUserAllTimeStats(userId)

        override fun onSuccess(result: ReadingStatistics, headers: Headers) {
            dispatch(Success(userId, result))
        }
    }

    /**
     * Loads per-author reading stats. It also requests those authors' details so they can be shown
     * with the stats.
     */
    class FetchAllTimeAuthorsStats(
        private val userId: String
    ) : DragonstoneRequest<List<AuthorStats>>() {

        data class Success(val userId: String, val authorsStats: List<AuthorStats>) : Action

        override fun buildRequestCall(client: GarviraApiService) =
            client.getAuthorStats(userId)

        override fun onSuccess(
            result: List<AuthorStats>,
            headers: Headers
        ) {
            // The base handler runs first. Then the author batch is dispatched before Success, so
            // the author fetch is already underway when the stats reach the state.
            super.onSuccess(result, headers)
            dispatch(AuthorActions.BatchFetch(result.map { it.id }))
            dispatch(Success(userId, result))
        }
    }

    /**
     * Loads reading preferences by hour of day for a user. The base onSuccess runs before the
     * result is dispatched.
     */
    class FetchReadingPreferencesHour(
        private val userId: String
    ) : DragonstoneRequest<List<ReadingHourPreferences>>() {

        data class Success(val userId: String, val hoursPreferences: List<ReadingHourPreferences>) : Action

        override fun buildRequestCall(client: GarviraApiService) =
            client.getHourReadingPreferences(userId)

        override fun onSuccess(
            result: List<ReadingHourPreferences>,
            headers: Headers
        ) {
            super.onSuccess(result, headers)
            dispatch(Success(userId, result))
        }
    }

    /**
     * Loads reading preferences by category for a user. It follows the same steps as
     * FetchReadingPreferencesHour.
     */
    class FetchReadingPreferencesCategory(
        private val userId: String
    ) : DragonstoneRequest<List<ReadingCategoryPreferences>>() {

        data class Success(val userId: String, val readingCategoryPreferences: List<ReadingCategoryPreferences>) : Action

        override fun buildRequestCall(client: GarviraApiService) =
            client.getCategoryReadingPreferences(userId)

        override fun onSuccess(
            result: List<ReadingCategoryPreferences>,
            headers: Headers
        ) {
            super.onSuccess(result, headers)
            dispatch(Success(userId, result))
        }
    }

    /**
     * Saves the signed-in user's reading objectives. The optional context only adds analytics
     * metadata.
     */
    class UpdateReadingObjectives(
        private val readingObjectives: ReadingObjectives,
        private val context: String? = null
    ) : DragonstoneRequest<Void>(), ReportedAction {

        data class Success(
            val readingObjectives: ReadingObjectives
        ) : Action

        /**
         * && binds tighter than ||. New 20 with current 10 is an edit. New null with current null
         * is also an edit, and its null goal is dropped from the metadata. New 20 with current
         * null, or new null with current 10, is a toggle whose enabled flag is true or false.
         */
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction {
            // An edit unless the goal is being switched on or off
            if (
                readingObjectives.pageCount != null &&
                state.currentUser?.readingObjectives?.pageCount != null ||
                readingObjectives.pageCount == state.currentUser?.readingObjectives?.pageCount
            ) {
                return AnalyticsEvent.MapAction(
                    name = "Edit Reading Goal",
                    metadata = mapOf(
                        "context" to context,
                        "goal" to readingObjectives.pageCount
                    ).filterNonNullValues()
                )
            }

            return AnalyticsEvent.MapAction(
                name = "Toggle Reading Goal",
                metadata = mapOf("enabled" to (readingObjectives.pageCount != null))
            )
        }

        override fun buildRequestCall(client: GarviraApiService): Call<Void>? {
            // The user id comes from the auth state, not from a parameter. When no one is signed
            // in, no call is built.
            val userId = state.auth.id ?: return null

            return client.updateUserObjectives(userId, HTTPUser.ReadingObjectives(readingObjectives))
        }

        override fun onSuccess(headers: Headers) {
            dispatch(Success(readingObjectives))
        }
    }

    /**
     * Updates account fields. Only the fields given as non-null are sent.
     */
    class Update(
        private val userId: String,
        private val email: String? = null,
        private val password: String? = null,
        private val username: String? = null,
        private val name: UserName? = null
    ) : DragonstoneRequest<Void>() {

        /**
         * The password is left out, so it never enters dispatched state.
         */
        data class Success(
            val userId: String,
            val email: String? = null,
            val username: String? = null,
            val name: UserName? = null
        ) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<Void>? {
            // Null fields are left out of the map. For example, Update(id, username = "u") sends
            // only the "username" key.
            return client.updateUserFields(userId, mutableMapOf<String, Any>().apply {
                email?.let { put("email", it) }
                password?.let { put("password", it) }
                username?.let { put("username", it) }
                // The name goes as a nested object with "first" and "last" keys.
                name?.let {
                    put("name", mapOf(
                        "first" to it.first,
                        "last" to it.last
                    ))
                }
            })
        }

        override fun onSuccess(headers: Headers) {
            dispatch(Success(userId, email, username, name))
        }
    }

    /**
     * Clears the email address by sending the "email" key mapped to null. Update would leave a
     * null field out entirely.
     */
    class RemoveEmail(
        private val userId: String
    ) : DragonstoneRequest<Void>() {

        data class Success(val userId: String) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<Void>? {
            return client.updateUserFields(userId, mapOf("email" to null))
        }

        override fun onSuccess(headers: Headers) {
            dispatch(Success(userId))
        }
    }

    /**
     * Pages through a user's purchases, 50 per page by default. It then loads the form behind each
     * purchase.
     */
    class FetchPurchases(
        private val userId: String,
        private val offset: Int = 0,
        private val limit: Int = 50
    ) : DragonstoneRequest<List<PurchaseItem>>() {

        data class Success(
            val userId: String,
            val purchaseItems: List<PurchaseItem>,
            val offset: Int,
            val totalCount: RelativeCount?
        ) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<List<PurchaseItem>>? {
            return client.getUserPurchases(userId, offset, limit)
        }

        override fun onSuccess(
            result: List<PurchaseItem>,
            headers: Headers
        ) {
            // Success carries the offset and the relative total from the headers, so a reducer can
            // merge the page.
            dispatch(
                Success(
                    userId = userId,
                    purchaseItems = result,
                    offset = offset,
                    totalCount = headers.xGarviraCountRelative()
                )
            )

            // Every purchase's formId goes into one FormsRequests batch, dispatched after the
            // purchases are stored.
            val formIds = result.map { it.formId }.toList()
            dispatch(FormsRequests.BatchFetch(formIds))
        }
    }

    /**
     * Stores a payment method id on the user through updateUserStripe.
     */
    class CreateStripeToken(
        private val userId: String,
        private val paymentMethodId: String
    ) : DragonstoneRequest<RawResponse>() {

        data class Success(val userId: String): Action

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.updateUserStripe(userId, HTTPUser.UserStripe(paymentMethodId))
        }

        override fun onFailure(error: Throwable) {
            // The base handler always runs. Cancellations and transient network errors stop there,
            // and only other errors are logged.
            super.onFailure(error)
            if (error is CancellationException || error.isTransientNetworkError) return
            eventReporter.logError("create stripe token error", error)
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(userId))
        }
    }

    /**
     * Clears the stored payment method by sending a null UserStripe value through the same
     * endpoint that CreateStripeToken uses.
     */
    class ClearStripeToken(
        private val userId: String
    ) : DragonstoneRequest<RawResponse>() {

        data class Success(val userId: String): Action

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            return client.updateUserStripe(userId, HTTPUser.UserStripe(null))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(userId))
        }
    }

    /**
     * Asks the server to create a payment intent. Only its client secret is passed on in Success.
     */
    class SetupPaymentIntent : DragonstoneRequest<PaymentIntentResponse>() {

        data class Success(val clientSecret: String) : Action

        override fun buildRequestCall(client: GarviraApiService): Call<PaymentIntentResponse>? {
            return client.createPaymentIntent()
        }

        override fun onSuccess(
            result: PaymentIntentResponse,
            headers: Headers
        ) {
            dispatch(Success(result.clientSecret))
        }
    }

    /**
     * Deletes the user with the given id. It defines an analytics event, but it overrides no
     * success handler.
     */
    class DeleteAccount(private val id: String) : DragonstoneRequest<RawResponse>(), ReportedAction {
        override fun analyticsEvent(state: AppState): AnalyticsEvent.MapAction {
            return AnalyticsEvent.MapAction("Delete Account")
        }

        override fun buildRequestCall(client: GarviraApiService) = client.deleteUser(id)
    }
}
