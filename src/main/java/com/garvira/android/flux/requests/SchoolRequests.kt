/*
 * Groups school-related API requests as nested DragonstoneRequest subclasses. Each builds one
 * Retrofit call from a GarviraApiService and, on success, dispatches a nested Success action
 * carrying the result together with the inputs that identify it. Paged fetches echo schoolId and
 * offset back and read a total count from the response headers. Several success handlers chain
 * more dispatches: classroom fetches can batch-fetch students, course creation starts uploads, an
 * update and refreshes, and accepting a join request refetches the school.
 */
package com.garvira.android.flux.requests

import tw.geothings.rekotlin.Action
import app.analytics.FormAnalytics
import android.graphics.Bitmap
import app.api.ApiException
import app.api.GarviraApiService
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.xGarviraCountRelative
import com.garvira.android.extensions.xGarviraCount
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.models.Bookstore
import com.garvira.android.models.Course
import com.garvira.android.models.NestedUser
import com.garvira.android.models.RelativeCount
import com.garvira.android.models.Request
import com.garvira.android.models.School
import com.garvira.android.models.User
import com.garvira.android.network.models.Batch
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.NameBody
import com.garvira.android.network.models.RawResponse
import com.google.gson.Gson
import app.auth.AppConfig
import app.auth.PrivacyScope
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import app.resources.StringIds
import retrofit2.Call

object SchoolRequests {

    class Fetch(val id: String) : DragonstoneRequest<School>() {

        /**
         * Builds the call only when the publisher type is education-scoped and returns null
         * otherwise.
         */
        override fun buildRequestCall(client: GarviraApiService): Call<School>? = when {
            AppConfig.publisherType.isEducationScoped -> client.getSchool(id)
            else -> null
        }

        override fun onSuccess(result: School, headers: Headers) {
            dispatch(Success(result))
        }

        data class Success(val school: School) : Action
    }

    class FetchStudents(private val schoolId: String, private val limit: Int, private val offset: Int) : DragonstoneRequest<List<NestedUser>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<NestedUser>> =
            client.getSchoolStudents(schoolId, limit, offset)

        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            // Unwraps each NestedUser to its User. Offset and schoolId are echoed so the Success
            // says which page of which school it answers, and the total comes from the count
            // header, which may be absent.
            dispatch(Success(schoolId, offset, result.map { it.user }, headers.xGarviraCount()))
        }

        data class Success(val schoolId: String, val offset: Int, val students: List<User>, val totalCount: Int?) : Action
    }

    class FetchTeachers(private val schoolId: String, private val limit: Int, private val offset: Int) : DragonstoneRequest<List<NestedUser>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<NestedUser>> =
            client.getSchoolTeachers(schoolId, limit, offset)

        override fun onSuccess(result: List<NestedUser>, headers: Headers) {
            dispatch(Success(schoolId, offset, result.map { it.user }, headers.xGarviraCount()))
        }

        data class Success(val schoolId: String, val offset: Int, val teachers: List<User>, val totalCount: Int?) : Action
    }

    /**
     * Defaults to the first page of 50. Students are fetched only when fetchStudents is true.
     */
    class FetchClassrooms(private val schoolId: String, private val limit: Int = 50, private val offset: Int = 0, private val fetchStudents: Boolean = false) : DragonstoneRequest<List<Course>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<Course>> =
            client.getSchoolCourses(schoolId, limit, offset)

        override fun onSuccess(result: List<Course>, headers: Headers) {
            // The classroom page is dispatched before any student batch fetch.
            dispatch(Success(schoolId, offset, result, headers.xGarviraCount()))

            if (fetchStudents) {
                // Null studentIds count as empty, and ids shared by several courses are kept once,
                // so courses with [a, b] and [b, c] yield [a, b, c].
                val studentIds = result.flatMap { it.studentIds ?: listOf() }.distinct()
                dispatch(UserRequests.BatchFetch(studentIds))
            }
        }

        data class Success(val schoolId: String, val offset: Int, val courses: List<Course>, val totalCount: Int?) : Action
    }

    class BatchFetch(private val ids: List<String>) : DragonstoneRequest<List<BatchResponseItem<School>>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<BatchResponseItem<School>>>? {
            // With no ids, no batch is built and null is returned.
            if (ids.none()) return null

            // One GET per school, sent together as a single batch request
            val body = ids.map { id -> Batch("GET", "/schools/$id") }

            val requestBody = RequestBody.create(MediaType.parse("application/json"), Gson().toJson(body))

            return client.batchFetchSchools(requestBody)
        }

        override fun onSuccess(result: List<BatchResponseItem<School>>, headers: Headers) {
            // Items with a null body are dropped, so the list may be shorter than the ids
            // requested.
            dispatch(Success(result.mapNotNull { it.body }))
        }

        data class Success(val schools: List<School>) : Action
    }

    /**
     * Only the name goes into the creation call. Image, cover, field and level are applied in
     * onSuccess after the course exists and has an id.
     */
    class CreateCourse(
        val schoolId: String,
        val name: String,
        val image: Bitmap? = null,
        val cover: Bitmap? = null,
        val field: String? = null,
        val level: String? = null) : DragonstoneRequest<Course>() {

        override fun buildRequestCall(client: GarviraApiService): Call<Course> =
            client.createSchoolCourse(schoolId, NameBody(name))

        override fun onFailure(error: Throwable) {

            // A 406 ApiException gets the course-rejected message, and any other failure gets the
            // generic error message.
            val message = when {
                (error is ApiException && error.code() == 406)
                    -> getAppContext().getString(StringIds.courseCreationRejected)
                else -> getAppContext().getString(StringIds.errorMessage)
            }

            dispatch(FeedbackAction.ShowToast(message))
        }

        override fun onSuccess(result: Course, headers: Headers) {

            // In the merged map, keys from courseProperties replace "code" or "type" if they
            // repeat them. Entries whose value is null are removed before tracking.
            eventReporter.trackNamedEvent(
                    "Classroom Created",
                    (mapOf("code" to result.codes?.student, "type" to "Creation")
                            + FormAnalytics.courseProperties(result))
                            .entries.mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
            )

            // Each bitmap is uploaded by its own request against the new course id.
            if (image != null) {
                dispatch(ImageRequests.UploadImage(result.id, image, ImageRequests.UploadImage.UploadImageType.COURSE_IMAGE, false))
            }

            if (cover != null) {
                dispatch(ImageRequests.UploadImage(result.id, cover, ImageRequests.UploadImage.UploadImageType.COURSE_COVER, false))
            }

            // Only non-empty values are added, and field is sent under the key "subject".
            // UpdateCourse is dispatched only when at least one option was set.
            val options = mutableMapOf<String, String?>()

            if (!this.level.isNullOrEmpty()) {
                options["level"] = level
            }

            if (!this.field.isNullOrEmpty()) {
                options["subject"] = field
            }

            if (options.isNotEmpty()) {
                dispatch(CoursesRequests.UpdateCourse(result.id, options))
            }

            // The user's course list is refreshed, sorted by name, only when the auth state holds
            // an id.
            state.auth.id?.let {
                dispatch(UserRequests.FetchCourses(it, Course.Sort.Name))
            }

            // Refetches only the first 10 classrooms, not the default 50.
            dispatch(FetchClassrooms(schoolId, 10, 0))
        }
    }

    class FetchLibrary(val schoolId: String) : DragonstoneRequest<Bookstore>() {

        override fun buildRequestCall(client: GarviraApiService): Call<Bookstore>? = when {
            // Checks for exactly PrivacyScope.EDUCATION, unlike the isEducationScoped check used
            // by Fetch and FetchJoinRequests.
            AppConfig.publisherType == PrivacyScope.EDUCATION -> client.getSchoolLibrary(schoolId)
            else -> null
        }

        override fun onSuccess(result: Bookstore, headers: Headers) {
            dispatch(Success(schoolId, result))
        }

        data class Success(val schoolId: String, val library: Bookstore) : Action
    }

    /**
     * Unlike the other paged fetches, the constructor and the service call take offset before
     * limit.
     */
    class FetchJoinRequests(val schoolId: String, val offset: Int = 0, val limit: Int = 50) : DragonstoneRequest<List<Request>>() {

        override fun buildRequestCall(client: GarviraApiService): Call<List<Request>>? = when {
            AppConfig.publisherType.isEducationScoped -> client.getSchoolRequests(schoolId, offset, limit)
            else -> null
        }

        override fun onSuccess(result: List<Request>, headers: Headers) {
            // The total is read as a RelativeCount rather than an Int.
            dispatch(Success(schoolId, offset, result, headers.xGarviraCountRelative()))
        }

        data class Success(
          val schoolId: String,
          val offset: Int,
          val requests: List<Request>,
          val totalCount: RelativeCount?)
        : Action
    }

    /**
     * The token passed to acceptInvitation identifies the join request, and the Success reports it
     * together with the school.
     */
    class AcceptJoinRequest(private val schoolId: String, private val token: String) : DragonstoneRequest<RawResponse>() {

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.acceptInvitation(token)

        /**
         * Overrides the headers-only success callback. After reporting Success it refetches the
         * school, so school data affected by the acceptance is loaded again.
         */
        override fun onSuccess(headers: Headers) {
            dispatch(Success(schoolId, token))
            dispatch(SchoolRequests.Fetch(schoolId))
        }

        data class Success(val schoolId: String, val token: String) : Action
    }

    class DeleteJoinRequest(private val schoolId: String, private val token: String) : DragonstoneRequest<RawResponse>() {

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse> =
            client.deleteInvitation(token)

        /**
         * Only schoolId and token are dispatched, and the RawResponse body is not used.
         */
        override fun onSuccess(result: RawResponse, headers: Headers) {
            dispatch(Success(schoolId, token))
        }

        data class Success(val schoolId: String, val token: String) : Action
    }
}
