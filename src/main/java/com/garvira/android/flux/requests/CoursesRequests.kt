/*
 * Handles courses: fetching one or many, editing and deleting, adding and removing books and
 * students, join requests, keeping a course in step with an outside classroom, and statistics.
 * Each request builds a Retrofit call in buildRequestCall and dispatches its own Success action in
 * onSuccess. Several then dispatch Fetch again so the stored course reflects the change, and Fetch
 * can chain batch fetches of the course's students and forms. Batch requests post a JSON array of
 * Batch sub-requests and build no call for an empty list. The statistics requests take times in
 * epoch milliseconds and send them to the API in seconds.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import app.resources.StringIds
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.xGarviraCount
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.models.Course
import com.garvira.android.models.CourseContributionItem
import com.garvira.android.models.CourseLeaderboardItem
import com.garvira.android.models.CourseStats
import com.garvira.android.models.Request
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.RawResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import tw.geothings.rekotlin.Action

object CoursesRequests {

    /**
     * Fetches a course; with fetchStudents its students, and with fetchForms its forms, follow in
     * one batch each.
     */
    class Fetch(
        private val id: String,
        private val fetchStudents: Boolean = false,
        private val fetchForms: Boolean = false,
    ) : DragonstoneRequest<Course>() {
        override fun buildRequestCall(client: GarviraApiService): Call<Course> =
            client.getCourseDetails(id)

        override fun onSuccess(result: Course, headers: Headers) {
            // Success goes out before any follow-up fetch. A null studentIds or formIds list skips
            // that fetch even when it was asked for.
            dispatch(Success(result))
            if (fetchStudents) {
                result.studentIds?.let { dispatch(UserRequests.BatchFetch(it)) }
            }
            if (fetchForms) {
                result.formIds?.let { dispatch(FormsRequests.BatchFetch(it)) }
            }
        }

        data class Success(val course: Course) : Action
    }

    class BatchFetch(private val ids: List<String>) : DragonstoneRequest<List<BatchResponseItem<Course>>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<Course>>>? {
            // An empty id list builds no call.
            if (ids.isEmpty()) return null
            // Each id becomes a GET /courses/<id> sub-request in one JSON array. For example, ids
            // c1 and c2 give two entries.
            val requestBody = RequestBody.create(
                MediaType.parse("application/json"),
                Gson().toJson(ids.map { Batch("GET", "/courses/$it") })
            )
            return client.batchFetchCourses(requestBody)
        }

        override fun onSuccess(result: List<BatchResponseItem<Course>>, headers: Headers) {
            // Sub-responses without a body are dropped.
            dispatch(Success(result.mapNotNull { it.body }))
        }

        data class Success(val courses: List<Course>) : Action
    }

    /** Sends the given fields as a JSON object, then fetches the course again. */
    class UpdateCourse(private val courseId: String, private val updates: Map<String, Any?>) :
        DragonstoneRequest<RawResponse>() {
        /**
         * Gson turns the map into a JSON object keyed by the map's keys. For example, mapOf("name"
         * to "Maths") gives {"name":"Maths"}.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.updateCourse(courseId, Gson().toJsonTree(updates).asJsonObject)

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // The response body is not read; the course is fetched again instead.
            dispatch(Fetch(courseId))
        }
    }

    class DeleteCourse(private val courseId: String) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.deleteCourse(courseId)

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // Only the id goes back, which is enough for the receiver to drop the course.
            dispatch(Success(courseId))
        }

        data class Success(val courseId: String) : Action
    }

    class AddBookToCourse(
        private val courseId: String,
        val formId: String,
        private val showToast: Boolean = true,
    ) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.updateCourseForms(courseId, formId)

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // With showToast false, only the message is skipped; Success and the refetch still go
            // out.
            if (showToast) {
                dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.courseBookAddSuccess)))
            }
            dispatch(Success(courseId, formId))
            // The refetch asks for forms as well, so the newly added book's form is loaded in the
            // batch that follows.
            dispatch(Fetch(courseId, fetchForms = true))
        }

        data class Success(val courseId: String, val formId: String) : Action
    }

    class RemoveBookFromCourse(private val courseId: String, private val formId: String) :
        DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.removeCourseForm(courseId, formId)

        override fun onFailure(error: Throwable) {
            // The base failure handling runs first, then an error toast is shown. Success shows
            // its own toast, so the user hears the outcome either way.
            super.onFailure(error)
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.error_message)))
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            // Unlike AddBookToCourse, no refetch follows; Success alone carries the removal.
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.courseBookRemoveSuccess)))
            dispatch(Success(courseId, formId))
        }

        data class Success(val courseId: String, val formId: String) : Action
    }

    class RemoveStudent(private val userId: String, private val courseId: String) :
        DragonstoneRequest<RawResponse>() {
        /**
         * The API takes the course id first, although the constructor takes the user id first.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.removeCourseStudent(courseId, userId)

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(courseId, userId))
        }

        data class Success(val courseId: String, val userId: String) : Action
    }

    class FetchRequestsToJoin(private val courseId: String, private val offset: Int = 0, private val limit: Int = 50) :
        DragonstoneRequest<List<Request>>() {
        /**
         * The API takes limit before offset. With the defaults, this is the first 50 requests.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<List<Request>> =
            client.getCourseRequests(courseId, limit, offset)

        override fun onSuccess(result: List<Request>, headers: Headers) {
            // The total count comes from the response headers and may be null. The offset goes
            // back so the page can be placed.
            dispatch(Success(courseId, result, headers.xGarviraCount(), offset))
        }

        data class Success(val courseId: String, val requests: List<Request>, val totalCount: Int?, val offset: Int) : Action
    }

    /** Asks to join a course; an anonymous user is sent to sign in first. */
    class SendRequestToJoinCourse(private val courseId: String) : DragonstoneRequest<HTTPUser.RequestToken>() {
        /**
         * With no auth id, RequestLogin is dispatched carrying this very request, and no call is
         * built.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<HTTPUser.RequestToken>? =
            if (state.auth.id == null) {
                dispatch(AuthActions.RequestLogin(this))
                null
            } else client.requestCourseInvite(courseId)

        override fun onSuccess(result: HTTPUser.RequestToken, headers: Headers) {
            // The returned token names the join request. AcceptCourseRequest and
            // DeleteCourseRequest take such a token.
            dispatch(Success(courseId, result.token))
        }

        data class Success(val courseId: String, val token: String) : Action
    }

    /** Accepts a request to join a course, answered by its token. */
    class AcceptCourseRequest(val token: String, val courseId: String) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.acceptInvitation(token)

        /**
         * This overrides the body-less onSuccess. The refetch asks for students, so the newly
         * accepted student's user is loaded in the batch.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(Success(courseId, token))
            dispatch(Fetch(courseId, fetchStudents = true))
        }

        data class Success(val courseId: String, val token: String) : Action
    }

    /** Declines a request to join, or withdraws one's own request. */
    class DeleteCourseRequest(val courseId: String, val token: String) : DragonstoneRequest<RawResponse>() {
        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.deleteInvitation(token)

        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(courseId, token))
        }

        data class Success(val courseId: String, val token: String) : Action
    }

    /**
     * Creates (IMPORT) or refreshes (SYNC) the course kept in step with an outside classroom of the
     * grant type. Only SYNC tells the user of the outcome.
     */
    class SyncGrantedCourse(
        private val mode: Mode,
        private val grantTypeSlug: String?,
        private val externalId: String?,
    ) : DragonstoneRequest<Course>() {
        enum class Mode { IMPORT, SYNC }

        /**
         * Derived from the mode on each read: true only for SYNC, so IMPORT results and failures
         * are dispatched with notifyUser false.
         */
        private val notifyUser get() = mode == Mode.SYNC

        override fun buildRequestCall(client: GarviraApiService): Call<Course>? {
            // Both a grant type and an outside id are needed; if either is null, no call is built.
            if (grantTypeSlug == null || externalId == null) return null
            // The body holds only the outside id, for example {"id":"abc"}, while the grant type
            // goes in the path.
            val requestBody = RequestBody.create(
                MediaType.parse("application/json"),
                Gson().toJson(JsonObject().apply { addProperty("id", externalId) })
            )
            return client.createCourse(grantTypeSlug, requestBody)
        }

        override fun onSuccess(result: Course, headers: Headers) {
            // The course comes back whole, so it is first dispatched as Fetch.Success, as if
            // fetched, and then as this request's own Success.
            dispatch(Fetch.Success(result))
            dispatch(Success(result, notifyUser))
        }

        override fun onFailure(error: Throwable) {
            // The failure keeps the grant type and the notify flag, so the receiver can tell which
            // classroom failed and whether to tell the user.
            dispatch(Failure(error, grantTypeSlug, notifyUser))
        }

        data class Success(val course: Course, val notifyUser: Boolean) : Action
        data class Failure(val error: Throwable, val grantTypeSlug: String?, val notifyUser: Boolean) : Action
    }

    /**
     * A course's totals from [start] to [end] (epoch milliseconds), for one student or book when
     * given ("" asks for all).
     */
    class FetchStats(
        private val courseId: String,
        private val start: Long,
        private val end: Long,
        private val studentId: String?,
        private val formId: String?,
    ) : DragonstoneRequest<CourseStats>() {
        /**
         * Times go in seconds by integer division, so 90500 ms becomes 90. A null student or form
         * is sent as "".
         */
        override fun buildRequestCall(client: GarviraApiService): Call<CourseStats> =
            client.getCourseStats(courseId, start / 1000, end / 1000, studentId.orEmpty(), formId.orEmpty())

        override fun onSuccess(result: CourseStats, headers: Headers) {
            dispatch(Success(courseId, result))
        }

        data class Success(val courseId: String, val stats: CourseStats) : Action
    }

    /**
     * A course's reading in [steps] periods from [start] to [end] (epoch milliseconds): the whole
     * course's, or one student's when [studentId] is given. Success carries the end in seconds,
     * which tells which range the items are for.
     */
    class FetchLeaderboard(
        private val courseId: String,
        private val start: Long,
        private val end: Long,
        private val steps: Int,
        private val studentId: String?,
        private val formId: String?,
    ) : DragonstoneRequest<List<CourseLeaderboardItem>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<CourseLeaderboardItem>> =
            client.getCourseLeaderboard(courseId, start / 1000, end / 1000, steps, studentId.orEmpty(), formId.orEmpty())

        override fun onSuccess(result: List<CourseLeaderboardItem>, headers: Headers) {
            // endTime is end / 1000, the same value that was sent. The student id comes back, so
            // one student's series can be told apart from the whole course's.
            dispatch(Success(courseId, end / 1000, studentId, result))
        }

        data class Success(val courseId: String, val endTime: Long, val studentId: String?, val items: List<CourseLeaderboardItem>) : Action
    }

    /** A course's comments, highlights and notes in [steps] periods, as [FetchLeaderboard]. */
    class FetchContributions(
        private val courseId: String,
        private val start: Long,
        private val end: Long,
        private val steps: Int,
        private val studentId: String?,
        private val formId: String?,
    ) : DragonstoneRequest<List<CourseContributionItem>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<CourseContributionItem>> =
            client.getCourseAnnotationStats(courseId, start / 1000, end / 1000, steps, studentId.orEmpty(), formId.orEmpty())

        override fun onSuccess(result: List<CourseContributionItem>, headers: Headers) {
            // Unlike FetchLeaderboard, no student id goes back; only the course and the end time
            // in seconds mark the items.
            dispatch(Success(courseId, end / 1000, result))
        }

        data class Success(val courseId: String, val endTime: Long, val items: List<CourseContributionItem>) : Action
    }

    /** Each student's totals in a course from [start] to [end], in one batch. */
    class FetchStudentsStats(
        private val courseId: String,
        private val studentIds: List<String>,
        private val start: Long,
        private val end: Long,
    ) : DragonstoneRequest<List<BatchResponseItem<CourseStats>>>() {
        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<CourseStats>>>? {
            // No student, no call.
            if (studentIds.isEmpty()) return null
            val requestBody = RequestBody.create(
                MediaType.parse("application/json"),
                Gson().toJson(studentIds.map {
                    // There is one sub-request per student, all over the same range in seconds.
                    // For example, start 5000, end 9000 and student s1 give
                    // /courses/c/statistics?start=5&end=9&student=s1.
                    Batch("GET", "/courses/$courseId/statistics?start=${start / 1000}&end=${end / 1000}&student=$it")
                })
            )
            return client.batchFetchCourseStats(requestBody)
        }

        /**
         * zip pairs ids and results by position and stops at the shorter list. A student whose
         * result has no body is left out of the map.
         */
        override fun onSuccess(result: List<BatchResponseItem<CourseStats>>, headers: Headers) {
            // Sub-responses come in the order of the calls; those without a body are dropped.
            dispatch(Success(courseId, studentIds.zip(result).mapNotNull { (id, item) -> item.body?.let { id to it } }.toMap()))
        }

        /**
         * The stats are keyed by student id; students with no stats returned have no entry.
         */
        data class Success(val courseId: String, val stats: Map<String, CourseStats>) : Action
    }
}
