package app.api

import app.net.interceptors.AuthInterceptor
import com.garvira.android.models.Annotation
import com.garvira.android.models.AnnotationRef
import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.Author
import com.garvira.android.models.AuthorSearchResult
import com.garvira.android.models.AuthorStats
import com.garvira.android.models.Book
import com.garvira.android.models.Bookmark
import com.garvira.android.models.BookmarkedForm
import com.garvira.android.models.Bookstore
import com.garvira.android.models.BookstoreRoot
import com.garvira.android.models.Comment
import com.garvira.android.models.ContributionBoard
import com.garvira.android.models.Country
import com.garvira.android.models.Course
import com.garvira.android.models.CourseContributionItem
import com.garvira.android.models.CourseLeaderboardItem
import com.garvira.android.models.CourseStats
import com.garvira.android.models.DictionaryBookmark
import com.garvira.android.models.DictionaryEntry
import com.garvira.android.models.EvenfallEvent
import com.garvira.android.models.FeedItem
import com.garvira.android.models.Form
import com.garvira.android.models.FormCheckout
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.GrantableCourse
import com.garvira.android.models.Group
import com.garvira.android.models.GroupSearchResult
import com.garvira.android.models.HistogramValue
import com.garvira.android.models.Invite
import com.garvira.android.models.NestedUser
import com.garvira.android.models.Notification
import com.garvira.android.models.PagesReadBoard
import com.garvira.android.models.PaymentIntentResponse
import com.garvira.android.models.PostedAnnotation
import com.garvira.android.models.Profile
import com.garvira.android.models.PurchaseItem
import com.garvira.android.models.PurchaseParams
import com.garvira.android.models.Quote
import com.garvira.android.models.Reaction
import com.garvira.android.models.ReadAloud
import com.garvira.android.models.ReadAloudRef
import com.garvira.android.models.ReadAloudReply
import com.garvira.android.models.ReaderPing
import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingCategoryPreferences
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.ReadingHourPreferences
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.Report
import com.garvira.android.models.Request
import com.garvira.android.models.Review
import com.garvira.android.models.School
import com.garvira.android.models.SearchResultItem
import com.garvira.android.models.Segmentation
import com.garvira.android.models.SentenceSearchResult
import com.garvira.android.models.Shelf
import com.garvira.android.models.TranslationEntry
import com.garvira.android.models.User
import com.garvira.android.models.UserHighlight
import com.garvira.android.models.UserSearchResult
import com.garvira.android.network.models.ActivityIdBody
import com.garvira.android.network.models.Auth
import com.garvira.android.network.models.BatchResponseItem
import com.garvira.android.network.models.BeforeBody
import com.garvira.android.network.models.ColorBody
import com.garvira.android.network.models.CommandeerBody
import com.garvira.android.network.models.CommentResponse
import com.garvira.android.network.models.ContentBody
import com.garvira.android.network.models.CreatedTextBody
import com.garvira.android.network.models.FormRecommendation
import com.garvira.android.network.models.FormResult
import com.garvira.android.network.models.FormUpdate
import com.garvira.android.network.models.HTTPUser
import com.garvira.android.network.models.NameBody
import com.garvira.android.network.models.PrivacyBody
import com.garvira.android.network.models.PrivacyValueBody
import com.garvira.android.network.models.RawResponse
import com.garvira.android.network.models.ReadAloudPostBody
import com.garvira.android.network.models.ReadAloudPostResponse
import com.garvira.android.network.models.ReadAloudReplyPostBody
import com.garvira.android.network.models.ReadAloudReplyPostResponse
import com.garvira.android.network.models.ReadAloudReplyUpdateBody
import com.garvira.android.network.models.ReviewBody
import com.garvira.android.network.models.SimplePrivacyBody
import com.garvira.android.network.models.TextBody
import com.garvira.android.network.models.TitleBody
import com.garvira.android.network.models.UploadArticleBody
import com.garvira.android.network.models.UploadResponse
import com.garvira.android.network.models.UserIdsBody
import com.google.gson.JsonObject
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HEAD
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit builds each request at runtime from the parameter annotations, so static analysis sees
 * the parameters as unused. Every method only returns a Call, and nothing is sent until execute()
 * or enqueue() runs on it. Methods here differ only in verb, path and types, and Retrofit checks
 * these when it first parses a method, not at compile time.
 */
@Suppress("UnusedParameter")
interface GarviraApiService {

    companion object {
        /**
         * This header carries the reading context on read calls (batches, quote lists, highlights,
         * reactions, pings, watch). Where the parameter is String? and null is passed, Retrofit
         * leaves the header out entirely instead of sending an empty value.
         */
        const val X_GARVIRA_READER_READING_CONTEXT = "X-Garvira-Reader-Reading-Context"
        /**
         * This header carries the posting context on write calls and on lookups (annotations,
         * highlights, reactions, read alouds, dictionary, translations). The same rule applies: a
         * null value on a nullable parameter means no header is sent.
         */
        const val X_GARVIRA_READER_POSTING_CONTEXT = "X-Garvira-Reader-Posting-Context"
    }

    //------------------------------------------------ AUTH ------------------------------------------------
    // Exchanges an Apple auth payload for a session result.
    @POST("auth/apple")
    fun loginWithApple(@Body body: Auth.Apple): Call<Auth.Result>

    // Exchanges a CNED auth payload for a session result.
    @POST("auth/cned")
    fun loginWithCned(@Body body: Auth.Cned): Call<Auth.Result>

    // Exchanges a Clever auth code for a session result.
    @POST("auth/clever")
    fun loginWithClever(@Body body: Auth.OAuthCode): Call<Auth.Result>

    // Exchanges a Facebook payload for a session result.
    @PUT("auth/facebook")
    fun loginWithFacebook(@Body facebook: Auth.Facebook): Call<Auth.Result>

    // Exchanges a Google payload for a session result.
    @POST("auth/google")
    fun loginWithGoogle(@Body body: Auth.Google): Call<Auth.Result>

    /**
     * This uses the same path and body type as loginWithGoogle, and only the verb tells them
     * apart: PUT here, POST for login. The pairing is not the same for every provider. Facebook
     * and Simon & Schuster use the reverse, so check the verb for each provider rather than
     * copying a pattern.
     */
    @PUT("auth/google")
    fun connectGoogle(@Body body: Auth.Google): Call<Auth.Result>

    // Exchanges a HarperCollins auth code for a session result.
    @POST("auth/harpercollins")
    fun loginWithHarperCollins(@Body body: Auth.OAuthCode): Call<Auth.Result>

    // Exchanges a Harlequin client token for a session result.
    @POST("auth/harlequin")
    fun loginWithHarlequin(@Body body: Auth.HarlequinClientToken): Call<Auth.Result>

    // Exchanges a Harlequin server token for a ServerAccessToken.
    @POST("auth/harlequin/token")
    fun exchangeHarlequinToken(@Body body: Auth.HarlequinServerToken): Call<Auth.ServerAccessToken>

    // Exchanges a Microsoft payload for a session result.
    @POST("auth/microsoft")
    fun loginWithMicrosoft(@Body body: Auth.Microsoft): Call<Auth.Result>

    /**
     * As with Google, PUT on auth/microsoft is the connect call and POST is the login call. Both
     * take Auth.Microsoft and return Auth.Result, so swapping the verb quietly changes which
     * operation runs.
     */
    @PUT("auth/microsoft")
    fun connectMicrosoft(@Body body: Auth.Microsoft): Call<Auth.Result>

    // Exchanges a one-time token for a session result.
    @PUT("auth/one-time")
    @AuthInterceptor.NoAuth
    fun loginWithOneTimeToken(@Body body: Auth.OneTimeToken): Call<Auth.Result>

    /**
     * Unlike loginWithOneTimeToken on the same path, this has no NoAuth marker, so AuthInterceptor
     * handles it like any other request. The token goes in the query string as ?token=..., not in
     * a body.
     */
    @DELETE("auth/one-time")
    fun revokeOneTimeToken(@Query("token") token: String): Call<Void>

    // Exchanges a Mills & Boon auth code for a session result.
    @POST("auth/millsandboon")
    fun loginWithMillsAndBoon(@Body body: Auth.OAuthCode): Call<Auth.Result>

    // Exchanges a Simon & Schuster auth code for a session result.
    @PUT("auth/simonschuster")
    fun loginWithSimonSchuster(@Body body: Auth.OAuthCode): Call<Auth.Result>

    /**
     * For Simon & Schuster the verbs are the reverse of Google and Microsoft: POST connects here,
     * and PUT (loginWithSimonSchuster) logs in. unlinkSimonSchuster uses DELETE on the same path.
     */
    @POST("auth/simonschuster")
    fun connectSimonSchuster(@Body body: Auth.OAuthCode): Call<Auth.Result>

    /**
     * The NoAuth marker flags this request to AuthInterceptor the same way as
     * loginWithOneTimeToken. Most other auth/ endpoints, including the other login calls, carry no
     * such marker.
     */
    @POST("auth/esidoc")
    @AuthInterceptor.NoAuth
    fun loginWithEsidoc(@Body body: Auth.Esidoc): Call<Auth.Result>

    /**
     * This has the same NoAuth marking as loginWithEsidoc. Only this call, loginWithEsidoc,
     * loginWithOneTimeToken and unregisterDeviceToken carry it in this interface.
     */
    @POST("auth/gar")
    @AuthInterceptor.NoAuth
    fun loginWithGar(@Body body: Auth.GAR): Call<Auth.Result>

    /**
     * POST on auth/facebook is the connect call, while loginWithFacebook uses PUT on the same path
     * with the same Auth.Facebook body. This is the reverse of the Google and Microsoft pairing.
     */
    @POST("auth/facebook")
    fun connectFacebook(@Body facebook: Auth.Facebook): Call<Auth.Result>

    // Unregisters a push device token.
    @DELETE("auth")
    @AuthInterceptor.NoAuth
    fun unregisterDeviceToken(
        @Query("device_token") deviceToken: String,
        @Header("Authorization") authorization: String?
    ): Call<Void>

    // Resets the user's password.
    @POST("auth/password/reset")
    fun resetPassword(@Body body: Auth.ResetPassword): Call<Auth.ResetPasswordResponse>

    /**
     * This takes no body or parameters. It is the DELETE counterpart on the same path used by
     * loginWithSimonSchuster and connectSimonSchuster.
     */
    @DELETE("auth/simonschuster")
    fun unlinkSimonSchuster(): Call<Void>

    // Searches users through the admin endpoint.
    @GET("admin/users/search")
    fun adminSearchUsers(
        @Query("q") query: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("prefix") prefix: Boolean = true,
    ): Call<List<SearchResultItem<UserSearchResult>>>

    /**
     * The same path and the same Auth.Password body are used by updatePassword. Only the verb
     * decides between signing in (POST) and changing the password (PUT).
     */
    @POST("auth/password")
    fun loginWithPassword(@Body password: Auth.Password): Call<Auth.Result>

    /**
     * PUT on auth/password returns Auth.Result just like the login call, so the response here is a
     * full auth result, not an empty acknowledgement.
     */
    @PUT("auth/password")
    fun updatePassword(@Body password: Auth.Password): Call<Auth.Result>

    @POST("terms-of-use/{version}")
    fun acceptTermsOfUse(@Path("version") version: String): Call<Void>

    //------------------------------------------------ ACTIVITIES ------------------------------------------------
    // Reports a feed item (activity).
    @POST("activities/{id}/report")
    fun reportActivity(@Path("id") id: String, @Body body: Report): Call<Void>

    // Deletes an activity by ID.
    @DELETE("activities/{id}")
    fun deleteActivity(@Path("id") id: String): Call<RawResponse>

    // Updates the text of an activity.
    @PUT("activities/{id}")
    fun updateActivityText(@Path("id") feedItemId: String, @Body body: TextBody): Call<Void>

    // Updates the privacy of an activity.
    @PUT("activities/{id}")
    fun updateActivityPrivacy(@Path("id") feedItemId: String, @Body body: PrivacyBody): Call<RawResponse>

    //------------------------------------------------ ANNOTATIONS ------------------------------------------------
    // Gets an annotation by ID.
    @GET("annotations/{id}")
    fun getAnnotation(@Path("id") id: String): Call<Annotation>

    // Deletes an annotation by ID.
    @DELETE("annotations/{id}")
    fun deleteAnnotation(
        @Path("id") id: String,
        @Query("session") sessionId: String?,
    ): Call<RawResponse>

    // Reports an annotation by ID.
    @POST("annotations/{id}/report")
    fun reportAnnotation(@Path("id") id: String, @Body text: Report): Call<Void>

    /**
     * Retrofit rejects a HEAD method unless it returns Call<Void>, because a HEAD response has no
     * body. Callers get only the status code and headers from Response, so "has annotations" must
     * be read from the status, never from a payload. This rule holds for every HEAD method in this
     * interface.
     */
    @HEAD("users/{id}/annotations")
    fun checkUserAnnotations(@Path("id") id: String): Call<Void>

    // Updates the text of an annotation. Updating an annotation's privacy is a different function.
    @PUT("annotations/{id}")
    fun updateAnnotationText(@Path("id") id: String, @Body update: TextBody): Call<RawResponse>

    // Updates the privacy of an annotation.
    @PUT("annotations/{id}")
    fun updateAnnotation(@Path("id") id: String, @Body update: PrivacyBody): Call<RawResponse>

    // Gets the replies of an annotation by ID.
    @GET("annotations/{id}/replies")
    fun getAnnotationReplies(
        @Path("id") id: String,
    ): Call<List<AnnotationReply>>

    // Posts a reply to an annotation.
    @POST("annotations/{id}/replies")
    fun createAnnotationReply(
        @Path("id") id: String,
        @Query("session") sessionId: String?,
        @Body reply: CreatedTextBody,
    ): Call<RawResponse>

    // Deletes an annotation reply by ID.
    @DELETE("annotations/{annotationId}/replies/{replyId}")
    fun deleteAnnotationReply(
        @Path("annotationId") annotationId: String,
        @Path("replyId") replyId: String,
        @Query("session") sessionId: String?,
    ): Call<RawResponse>

    // Gets an annotation reply by ID.
    @GET("annotations/{annotationId}/replies/{replyId}")
    fun getAnnotationReply(
        @Path("annotationId") annotationId: String,
        @Path("replyId") replyId: String,
    ): Call<AnnotationReply>

    // Updates an annotation reply by ID.
    @PUT("annotations/{annotationId}/replies/{replyId}")
    fun updateAnnotationReply(
        @Path("annotationId") annotationId: String,
        @Path("replyId") replyId: String,
        @Body update: TextBody,
    ): Call<RawResponse>

    @POST("annotations/{id}/replies/{replyId}/report")
    fun reportAnnotationReply(
        @Path("id") id: String,
        @Path("replyId") replyId: String,
        @Body body: Report,
    ): Call<Void>

    //------------------------------------------------ BACKGNDS ------------------------------------------------
    @GET("backgrounds")
    fun getBackgrounds(): Call<List<String>>

    //------------------------------------------------ BATCHS ------------------------------------------------
    // Fetches multiple items in one request using the batch API.
    @PUT("batch")
    fun batchFetchRaw(@Body calls: RequestBody): Call<List<BatchResponseItem<RawResponse>>>

    // Fetches multiple annotations in one request using the batch API.
    @PUT("batch")
    fun batchFetchAnnotations(@Body calls: RequestBody): Call<List<BatchResponseItem<Annotation>>>

    // Fetches multiple authors in one request using the batch API.
    @PUT("batch")
    fun batchFetchAuthors(@Body calls: RequestBody): Call<List<BatchResponseItem<Author>>>

    // Fetches multiple books in one request using the batch API.
    @PUT("batch")
    fun batchFetchBooks(@Body calls: RequestBody): Call<List<BatchResponseItem<Book>>>

    // Fetches multiple comments in one request using the batch API.
    @PUT("batch")
    fun batchFetchComments(@Body calls: RequestBody): Call<List<BatchResponseItem<Comment>>>

    // Fetches multiple courses in one request using the batch API.
    @PUT("batch")
    fun batchFetchCourses(@Body calls: RequestBody): Call<List<BatchResponseItem<Course>>>

    // Fetches multiple annotation reference lists in one request using the batch API.
    @PUT("batch")
    fun batchFetchAnnotationRefs(
        @Body calls: RequestBody,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String,
    ): Call<List<BatchResponseItem<List<AnnotationRef>>>>

    // Fetches multiple course stats in one request using the batch API.
    @PUT("batch")
    fun batchFetchCourseStats(@Body calls: RequestBody): Call<List<BatchResponseItem<CourseStats>>>

    // Fetches multiple dictionary entries in one request using the batch API.
    @PUT("batch")
    fun batchFetchDictionaryEntries(@Body params: RequestBody): Call<List<BatchResponseItem<DictionaryEntry>>>

    // Fetches multiple feed items in one request using the batch API.
    @PUT("batch")
    fun batchFetchFeedItems(@Body calls: RequestBody): Call<List<BatchResponseItem<FeedItem>>>

    // Fetches multiple forms in one request using the batch API.
    @PUT("batch")
    fun batchFetchForms(@Body calls: RequestBody): Call<List<BatchResponseItem<Form>>>

    // Fetches multiple groups in one request using the batch API.
    @PUT("batch")
    fun batchFetchGroups(@Body calls: RequestBody): Call<List<BatchResponseItem<Group>>>

    // Fetches multiple quotes in one request using the batch API.
    @PUT("batch")
    fun batchFetchQuotes(
        @Body calls: RequestBody,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String?,
    ): Call<List<BatchResponseItem<Quote>>>

    // Fetches multiple reaction lists in one request using the batch API.
    @PUT("batch")
    fun batchFetchReactionLists(
        @Body calls: RequestBody,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String,
    ): Call<List<BatchResponseItem<List<Reaction>>>>

    // Fetches multiple read alouds in one request using the batch API.
    @PUT("batch")
    fun batchFetchReadAlouds(
        @Body calls: RequestBody,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String?,
    ): Call<List<BatchResponseItem<ReadAloud>>>

    // Fetches multiple reading statistics in one request using the batch API.
    @PUT("batch")
    fun batchFetchReadingStatistics(@Body calls: RequestBody): Call<List<BatchResponseItem<ReadingStatistics>>>

    // Fetches multiple reviews in one request using the batch API.
    @PUT("batch")
    fun batchFetchReviews(@Body calls: RequestBody): Call<List<BatchResponseItem<Review>>>

    // Fetches multiple schools in one request using the batch API.
    @PUT("batch")
    fun batchFetchSchools(@Body calls: RequestBody): Call<List<BatchResponseItem<School>>>

    // Fetches multiple translation entries in one request using the batch API.
    @PUT("batch")
    fun batchFetchTranslations(@Body params: RequestBody): Call<List<BatchResponseItem<TranslationEntry>>>

    // Fetches multiple users in one request using the batch API.
    @PUT("batch")
    fun batchFetchUsers(@Body calls: RequestBody): Call<List<BatchResponseItem<User>>>

    // Executes a batch request that returns no payload for each call.
    @PUT("batch")
    fun batchVoidResults(@Body calls: RequestBody): Call<List<BatchResponseItem<Void>>>

    // Executes a batch request that returns no payload for each call, with an optional reading context.
    @PUT("batch")
    fun batch(
        @Body calls: RequestBody,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String? = null,
    ): Call<List<BatchResponseItem<Void>>>

    // Executes a batch request without parsing response payloads.
    @PUT("batch")
    fun batchVoidAck(@Body calls: RequestBody): Call<List<BatchResponseItem<Void>>>

    //------------------------------------------------ BOOKS ------------------------------------------------
    // Checks reviews for a book.
    @HEAD("books/{id}/reviews")
    fun checkBookReviews(
        @Path("id") id: String,
    ): Call<Void>

    // Fetches a book by ID.
    @GET("books/{id}")
    fun getBook(
        @Path("id") id: String,
    ): Call<Book>

    // Looks up a book by slug.
    @GET("books/lookup")
    fun lookupBookBySlug(@Query("slug") slug: String): Call<Book>

    //------------------------------------------------ CONTENTS ------------------------------------------------
    // Fetches the current country.
    @GET("country")
    fun getCountry(): Call<Country>

    // Redeems an education code.
    @POST("education/codes/redeem")
    fun redeemEducationCode(@Body body: Auth.RedeemInviteBody): Call<RawResponse>

    // Uploads a file body.
    @POST("upload")
    fun upload(@Body audio: RequestBody): Call<UploadResponse>

    //---------------------------------------------- COMMENTS ----------------------------------------------
    // Creates a comment on an activity.
    @POST("activities/{id}/comments")
    fun createActivityComment(
        @Path("id") id: String,
        @Body body: CreatedTextBody,
    ): Call<CommentResponse>

    // Deletes an activity comment.
    @DELETE("activities/{id}/comments/{commentId}")
    fun deleteActivityComment(
        @Path("id") id: String,
        @Path("commentId") commentId: String,
    ): Call<RawResponse>

    // Fetches paginated comments for an activity.
    @GET("activities/{id}/comments")
    fun getActivityComments(
        @Path("id") id: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<Comment>>

    // Fetches a comment by ID.
    @GET("activities/{id}/comments/{commentId}")
    fun getComment(
        @Path("id") id: String,
        @Path("commentId") commentId: String,
    ): Call<Comment>

    // Reports an activity comment.
    @POST("activities/{id}/comments/{commentId}/report")
    fun reportActivityComment(
        @Path("id") id: String,
        @Path("commentId") commentId: String,
        @Body body: Report,
    ): Call<Void>

    // Updates an existing activity comment.
    @PUT("activities/{id}/comments/{commentId}")
    fun updateComment(
        @Path("id") id: String,
        @Path("commentId") commentId: String,
        @Body update: TextBody,
    ): Call<RawResponse>

    //------------------------------------------------ COURSES ------------------------------------------------
    // Adds a form to a course.
    @PATCH("courses/{id}/forms")
    fun updateCourseForms(
        @Path("id") id: String,
        @Query("form") formId: String,
    ): Call<RawResponse>

    // Removes a form from a course.
    @DELETE("courses/{id}/forms")
    fun removeCourseForm(
        @Path("id") id: String,
        @Query("form") formId: String,
    ): Call<RawResponse>

    // Fetches course annotation statistics
    @GET("courses/{id}/statistics/annotations")
    fun getCourseAnnotationStats(
        @Path("id") id: String,
        @Query("start") start: Long,
        @Query("end") end: Long,
        @Query("steps") steps: Int,
        @Query("student") student: String,
        @Query("form") form: String,
    ): Call<List<CourseContributionItem>>

    // Fetches course leaderboard statistics
    @GET("courses/{id}/statistics/leaderboard")
    fun getCourseLeaderboard(
        @Path("id") id: String,
        @Query("start") start: Long,
        @Query("end") end: Long,
        @Query("steps") steps: Int,
        @Query("student") student: String,
        @Query("form") form: String,
    ): Call<List<CourseLeaderboardItem>>

    // Fetches course statistics
    @GET("courses/{id}/statistics")
    fun getCourseStats(
        @Path("id") id: String,
        @Query("start") start: Long,
        @Query("end") end: Long,
        @Query("student") student: String,
        @Query("form") form: String,
    ): Call<CourseStats>

    // Create school course
    @POST("schools/{id}/courses")
    fun createSchoolCourse(
        @Path("id") id: String,
        @Body body: NameBody,
    ): Call<Course>

    // Fetches the courses of a school with pagination.
    @GET("schools/{id}/courses")
    fun getSchoolCourses(
        @Path("id") id: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<Course>>

    // Delete course
    @DELETE("courses/{id}")
    fun deleteCourse(
        @Path("id") id: String,
    ): Call<RawResponse>

    /**
     * This returns a single Course by ID. For several courses in one round trip there is
     * batchFetchCourses.
     */
    @GET("courses/{id}")
    fun getCourseDetails(@Path("id") id: String): Call<Course>

    // Creates a course under the specified grant type.
    @POST("{slug}/courses")
    fun createCourse(
        @Path("slug") grantTypeSlug: String,
        @Body params: RequestBody,
    ): Call<Course>

    // Updates a course by ID.
    @PUT("courses/{id}")
    fun updateCourse(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Call<RawResponse>

    // Uploads an image for a course.
    @PUT("courses/{id}/image")
    fun updateCourseImage(
        @Path("id") id: String,
        @Body image: RequestBody,
    ): Call<RawResponse>

    // Uploads a cover image for a course.
    @PUT("courses/{id}/cover")
    fun updateCourseCover(
        @Path("id") id: String,
        @Body image: RequestBody,
    ): Call<RawResponse>

    // Removes a student from a course.
    @DELETE("courses/{course_id}/students/{user_id}")
    fun removeCourseStudent(
        @Path("course_id") courseId: String,
        @Path("user_id") userId: String,
    ): Call<RawResponse>

    // Requests an invite to a course.
    @POST("courses/{id}/request-invite")
    fun requestCourseInvite(@Path("id") courseId: String): Call<HTTPUser.RequestToken>

    // Fetches requests related to a course with pagination.
    @GET("courses/{id}/requests")
    fun getCourseRequests(
        @Path("id") id: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<Request>>

    // Removes a translation lookup from a course.
    @DELETE("courses/{id}/dictionary-lookups")
    fun deleteCourseDictionaryLookup(
        @Path("id") courseId: String,
        @Query("query.source") source: String,
        @Query("query.target") target: String,
        @Query("query.text") text: String,
        @Query("query.kind") kind: String,
    ): Call<Void>

    // Removes a dictionary lookup from a course.
    @DELETE("courses/{id}/dictionary-lookups")
    fun deleteCourseDictionaryLookupByWord(
        @Path("id") courseId: String,
        @Query("query.language") language: String,
        @Query("query.word") word: String,
        @Query("query.kind") kind: String,
    ): Call<Void>

    /**
     * Offset comes before limit in this signature, which is the reverse of several other paged
     * methods here. Positional callers must keep that order. The two DELETE calls on this path are
     * told apart only by their query.* keys, which are sent with the dots intact.
     */
    @GET("courses/{id}/dictionary-lookups")
    fun getCourseDictionaryLookups(
        @Path("id") courseId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<DictionaryBookmark>>

    //------------------------------------------------ DICTIONNARIES ----------------------------------------------
    // Adds a bookmark to the dictionary.
    @POST("reader/dictionary/{lang}/bookmark")
    fun addDictionaryBookmark(
        @Path("lang") languageTag: String,
        @Query("q") word: String,
    ): Call<Void>

    // Looks up a dictionary entry for a word.
    @GET("reader/dictionary/{lang}")
    fun lookupDictionaryEntry(
        @Path("lang") languageTag: String,
        @Query("q") word: String,
        @Header(X_GARVIRA_READER_POSTING_CONTEXT) header: String,
    ): Call<DictionaryEntry>

    // Removes a bookmark from the dictionary.
    @DELETE("reader/dictionary/{lang}/bookmark")
    fun removeDictionaryBookmark(
        @Path("lang") languageTag: String,
        @Query("q") text: String,
    ): Call<Void>

    @POST("reader/translations/{inLang}:{outLang}/bookmark")
    fun addTranslationBookmark(
        @Path("inLang") inputLanguageTag: String,
        @Path("outLang") outputLanguageTag: String,
        @Query("q") text: String,
    ): Call<Void>

    /**
     * This is the DELETE counterpart of addTranslationBookmark on the same in:out path. The q text
     * is matched as sent, so it must be identical to the text used when the bookmark was added.
     */
    @DELETE("reader/translations/{inLang}:{outLang}/bookmark")
    fun removeTranslationBookmark(
        @Path("inLang") inputLanguageTag: String,
        @Path("outLang") outputLanguageTag: String,
        @Query("q") text: String,
    ): Call<Void>

    //------------------------------------------------ EDU ----------------------------------------------
    @POST("emails/subscriptions/newsletters")
    fun subscribeToNewsletters(): Call<Void>

    // Looks up an education invite by code.
    @GET("education/codes/lookup")
    fun lookupEducationCode(@Query("code") code: String): Call<Invite>

    //------------------------------------------------ ETC -----------------------------------------------
    @PUT("users/{id}/notifications/read")
    fun markNotificationsRead(
        @Path("id") id: String,
        @Body body: BeforeBody,
    ): Call<RawResponse>

    // -------------------------------------------- FEED ------------------------------------------------
    // Fetches home feed items.
    @GET("feed")
    fun getFeed(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<FeedItem>>

    // Fetches feed items for a model.
    @GET("{endpoint}/{id}/feed")
    fun getFeedItems(
        @Path("endpoint") endpoint: String,
        @Path("id") id: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<FeedItem>>

    // Posts content to a model feed.
    @POST("{endpoint}/{id}/feed")
    fun postToFeed(
        @Path("endpoint") endpoint: String,
        @Path("id") id: String,
        @Body body: ContentBody,
    ): Call<RawResponse>

    // Fetches a pinned feed item for a model.
    @GET("{endpoint}/{id}/feed/pin")
    fun getPinnedFeedItem(
        @Path("endpoint") endpoint: String,
        @Path("id") id: String,
    ): Call<FeedItem>

    // Pins a feed item for a model.
    @PUT("{endpoint}/{id}/feed/pin")
    fun pinFeedItem(
        @Path("endpoint") endpoint: String,
        @Path("id") id: String,
        @Body update: ActivityIdBody,
    ): Call<RawResponse>

    // Removes the pinned feed item of a model.
    @DELETE("{endpoint}/{id}/feed/pin")
    fun unpinFeedItem(
        @Path("endpoint") endpoint: String,
        @Path("id") id: String,
    ): Call<RawResponse>

    // Fetches a feed item by ID.
    @GET("activities/{id}")
    fun getActivity(@Path("id") id: String): Call<FeedItem>

    //------------------------------------------------ FORMS ------------------------------------------------
    // Fetches a form by ID.
    @GET("forms/{id}")
    fun getForm(@Path("id") id: String): Call<Form>

    // Updates a form by ID.
    @PUT("forms/{id}")
    fun updateForm(
        @Path("id") formId: String,
        @Body body: FormUpdate,
    ): Call<ResponseBody>

    // Looks up a form by ISBN.
    @GET("forms/lookup")
    fun lookupFormByIsbn(@Query("isbn") isbn: String): Call<Form>

    // Posts an annotation to a quote.
    @POST("quotes/{id}/annotations")
    fun postQuoteAnnotation(
        @Path("id") id: String,
        @Body annotation: ContentBody,
        @Header(X_GARVIRA_READER_POSTING_CONTEXT) header: String,
    ): Call<PostedAnnotation>

    // Fetches annotations for a quote.
    @GET("quotes/{id}/annotations")
    fun getQuoteAnnotations(
        @Path("id") id: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("session") sessionId: String?,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String?,
    ): Call<List<AnnotationRef>>

    // Fetches quote tags.
    @GET("quotes/{id}/tags")
    fun getQuoteTags(@Path("id") id: String): Call<List<String>>

    // Shares a quote with the given share type.
    @POST("quotes/{id}/shares/{type}")
    fun shareQuote(
        @Path("id") id: String,
        @Path("type") type: String,
    ): Call<RawResponse>

    // Fetches segmentation metadata for a form.
    @GET("forms/{id}/segmentation")
    fun getFormSegmentation(@Path("id") id: String): Call<Segmentation>

    // Fetches a quote by ID within a segmentation.
    @GET("quotes/{id}")
    fun getQuote(
        @Path("id") id: String,
        @Query("segmentation") segmentationId: String?,
    ): Call<Quote>

    // Fetches highlighted quotes matching the given filters.
    @GET("/quotes/highlighted")
    fun fetchReadingActivities(
        @Query("color") color: List<String>? = null,
        @Query("course") coursesIds: List<String>? = null,
        @Query("reading_group") groupIds: List<String>? = null,
        @Query("form") formId: String? = null,
        @Query("type") type: List<String>? = null,
        @Query("annotation_kind") annotationKind: List<String>? = null,
        @Query("user") userId: List<String>? = null,
        @Query("sort") sort: String? = null,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<ReadingActivity>>

    // Fetches user highlights for a quote.
    @GET("quotes/{id}/highlights")
    fun getUserHighlights(
        @Path("id") id: String,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String?,
    ): Call<List<UserHighlight>>

    // Updates highlight color for a quote.
    @PUT("quotes/{id}/highlights")
    fun updateQuoteHighlight(
        @Path("id") id: String,
        @Query("session") sessionId: String?,
        @Body body: ColorBody,
        @Header(X_GARVIRA_READER_POSTING_CONTEXT) postingContext: String?,
    ): Call<RawResponse>

    // Posts a reader position ping.
    @POST("forms/{form}/segmentations/{segmentation}/assets/{asset}/positions/{position}/pings")
    fun postReaderPositionPing(
        @Path("form") form: String,
        @Path("segmentation") segmentation: String,
        @Path("asset") asset: String,
        @Path("position") position: Long,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String?,
        @Body ping: ReaderPing.PostBody,
    ): Call<RawResponse>

    // Posts a sentence-level reader ping.
    @POST("forms/{form}/segmentations/{segmentation}/sentences/{sentence}/pings")
    fun postSentencePing(
        @Path("form") form: String,
        @Path("segmentation") segmentation: String,
        @Path("sentence") sentence: Int,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String?,
        @Body ping: ReaderPing.PostBody,
    ): Call<RawResponse>

    // Fetches the quote associated with a position in the reader.
    @GET("forms/{form}/segmentations/{segmentation}/assets/{asset}/positions/{position}/quote")
    fun getPositionQuote(
        @Path("form") form: String,
        @Path("segmentation") segmentation: String,
        @Path("asset") asset: String,
        @Path("position") position: Long,
    ): Call<Quote>

    // Fetches the quote for a sentence in a segmentation.
    @GET("forms/{form}/segmentations/{segmentation}/sentences/{sentenceId}/quote")
    fun getSentenceQuote(
        @Path("form") form: String,
        @Path("segmentation") segmentation: String,
        @Path("sentenceId") sentence: Int,
    ): Call<Quote>

    // Fetches the quotes of a segmentation within a sentence range.
    @GET("forms/{formId}/segmentations/{segmentationId}/quotes")
    fun getSegmentationQuotes(
        @Path("formId") formId: String,
        @Path("segmentationId") segmentationId: String,
        @Query("sentence_gte") minSentenceId: Int,
        @Query("sentence_lte") maxSentenceId: Int,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String,
    ): Call<List<Quote>>

    @GET("forms/{id}/reader/watch")
    @Streaming
    fun watchForm(
        @Path("id") formId: String,
        @Query("session") sessionId: String?,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String,
    ): Call<ResponseBody>

    //-------------------------------------------- GROUPS ------------------------------------------------
    // Fetches groups for a user.
    @GET("users/{id}/reading-groups")
    fun getUserGroups(
        @Path("id") id: String,
    ): Call<List<Group>>

    // Fetches reactions for a model.
    @GET("{model}/{id}/reactions")
    fun getReactions(
        @Path("model") model: String,
        @Path("id") id: String,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String?,
    ): Call<List<Reaction>>

    // Posts a reaction without a body for a model.
    @POST("{model}/{id}/reactions/{character}")
    fun postReaction(
        @Path("model") model: String,
        @Path("id") id: String,
        @Path("character") character: String,
        @Header(X_GARVIRA_READER_POSTING_CONTEXT) header: String?,
    ): Call<RawResponse>

    // Posts a reaction with a body for a model.
    @POST("{model}/{id}/reactions/{character}")
    fun addReactionWithBody(
        @Path("model") model: String,
        @Path("id") id: String,
        @Path("character") character: String,
        @Body body: Any,
        @Header(X_GARVIRA_READER_POSTING_CONTEXT) header: String?,
    ): Call<RawResponse>

    // Removes a reaction from a model for a session.
    @DELETE("{model}/{id}/reactions/{character}")
    fun removeReaction(
        @Path("model") model: String,
        @Path("id") id: String,
        @Path("character") character: String,
        @Query("session") sessionId: String,
        @Header(X_GARVIRA_READER_POSTING_CONTEXT) header: String?,
    ): Call<RawResponse>

    // Searches groups with pagination and prefix support.
    @GET("reading-groups/search")
    fun searchGroups(
        @Query("q") query: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("prefix") prefix: Boolean = true,
    ): Call<List<SearchResultItem<GroupSearchResult>>>

    // Updates a group by ID.
    @PUT("reading-groups/{id}")
    fun updateGroup(
        @Path("id") id: String,
        @Body body: JsonObject,
    ): Call<RawResponse>

    // Creates a reading group.
    @POST("reading-groups")
    fun createReadingGroup(@Body body: NameBody): Call<Group>

    // Fetches a reading group by ID.
    @GET("reading-groups/{id}")
    fun getGroup(
        @Path("id") id: String,
    ): Call<Group>

    // Updates a reading group cover image.
    @PUT("reading-groups/{id}/cover")
    fun updateGroupCover(
        @Path("id") id: String,
        @Body image: RequestBody,
    ): Call<RawResponse>

    // Updates a reading group image.
    @PUT("reading-groups/{id}/image")
    fun updateGroupImage(
        @Path("id") id: String,
        @Body image: RequestBody,
    ): Call<RawResponse>

    // Fetches invitations related to a group with pagination.
    @GET("reading-groups/{id}/invitations")
    fun getGroupInvitations(
        @Path("id") id: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<Request>>

    // Fetches a contribution leaderboard for a group.
    @GET("/reading-groups/{id}/leaderboard/contributions")
    fun getGroupContributionBoard(@Path("id") id: String): Call<List<ContributionBoard>>

    // Fetches a pages read leaderboard for a group.
    @GET("/reading-groups/{id}/leaderboard/pages-read")
    fun getPagesReadLeaderboard(@Path("id") id: String): Call<List<PagesReadBoard>>

    // Adds a form to a reading group.
    @PATCH("reading-groups/{id}/forms")
    fun updateGroupForms(
        @Path("id") id: String,
        @Query("form") formId: String,
    ): Call<RawResponse>

    // Removes a form from a reading group.
    @DELETE("reading-groups/{id}/forms")
    fun removeGroupForm(
        @Path("id") id: String,
        @Query("form") formId: String,
    ): Call<RawResponse>

    // Fetches users in a reading group with pagination.
    @GET("reading-groups/{id}/users")
    fun getGroupUsers(
        @Path("id") id: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<NestedUser>>

    // Adds users to a reading group.
    @POST("reading-groups/{id}/users")
    fun addGroupUsers(
        @Path("id") id: String,
        @Body users: UserIdsBody,
    ): Call<RawResponse>

    // Checks the users of a reading group.
    @HEAD("reading-groups/{id}/users")
    fun checkGroupUsers(@Path("id") id: String): Call<Void>

    // Removes a user from a reading group.
    @DELETE("reading-groups/{group_id}/users/{user_id}")
    fun removeGroupUser(
        @Path("group_id") groupId: String,
        @Path("user_id") userId: String,
    ): Call<RawResponse>

    // Requests access to a reading group for a user.
    @POST("reading-groups/{group-id}/users/{user-id}")
    fun requestGroupAccess(
        @Path("group-id") groupId: String,
        @Path("user-id") userId: String,
    ): Call<HTTPUser.RequestToken>

    // Fetches requests related to a reading group with pagination.
    @GET("reading-groups/{id}/requests")
    fun getGroupRequests(
        @Path("id") id: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<Request>>

    //------------------------------------------------------ POSTS ------------------------------------
    // Reports a review.
    @POST("reviews/{id}/report")
    fun reportReview(
        @Path("id") id: String,
        @Body body: Report,
    ): Call<Void>

    //------------------------------------------------ PROFILE ----------------------------------------
    // Fetches the profile of a user.
    @GET("users/{id}/profile")
    fun getProfile(
        @Path("id") id: String,
    ): Call<Profile>

    // Fetches a user by ID.
    @GET("users/{id}")
    fun getUser(
        @Path("id") id: String,
    ): Call<User>

    //-------------------------------------------------- USERS ----------------------------------------
    // Fetches classmates for a user.
    @GET("users/{id}/classmates")
    fun getClassmates(
        @Path("id") id: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<NestedUser>>

    // Checks classmates for a user.
    @HEAD("users/{id}/classmates")
    fun checkUserClassmates(@Path("id") id: String): Call<Void>

    // Fetches the courses of a user.
    @GET("users/{id}/courses")
    fun getUserCourses(
        @Path("id") userId: String,
        @Query("sort") sortKey: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<Course>>

    // Fetches purchased forms
    @GET("users/{id}/purchases")
    fun getUserPurchases(
        @Path("id") userId: String,
        @Query("offset") offset: Int?,
        @Query("limit") limit: Int?,
    ): Call<List<PurchaseItem>>

    // Fetches paginated dictionary lookups for a user.
    @GET("users/{id}/dictionary-lookups")
    fun getUserDictionaryLookups(
        @Path("id") userId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<DictionaryBookmark>>

    // Adds forms to a user shelf.
    @PATCH("users/{id}/shelves/{slug}/forms")
    fun updateUserShelfForms(
        @Path("id") id: String,
        @Path("slug") slug: String,
        @Query("form") form: Array<String>,
    ): Call<RawResponse>

    // Removes forms from a user shelf.
    @DELETE("users/{userId}/shelves/{slug}/forms")
    fun removeFormsFromShelf(
        @Path("userId") userId: String,
        @Path("slug") slug: String,
        @Query("form") form: Array<String>,
    ): Call<RawResponse>

    // Updates the privacy of a user shelf.
    @PUT("users/{id}/shelves/{slug}")
    fun updateUserShelfPrivacy(
        @Path("id") id: String,
        @Path("slug") slug: String,
        @Body update: SimplePrivacyBody,
    ): Call<RawResponse>

    // Checks the forms of a user shelf.
    @HEAD("users/{id}/shelves/{shelf}/forms")
    fun checkShelfForm(
        @Path("id") id: String,
        @Path("shelf") shelf: String,
    ): Call<Void>

    // Fetches the form IDs of a user shelf.
    @GET("users/{id}/shelves/{shelf}/forms")
    fun getShelfFormIds(
        @Path("id") id: String,
        @Path("shelf") shelf: String,
        @Query("sort") sort: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<String>>

    // Fetches the form results of a user shelf.
    @GET("users/{id}/shelves/{shelf}/forms")
    fun getShelfFormResults(
        @Path("id") id: String,
        @Path("shelf") shelf: String,
        @Query("sort") sort: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<FormResult>>

    // Fetches the shelves of a user.
    @GET("users/{id}/shelves")
    fun fetchUserShelves(
        @Path("id") id: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("sort") sortKey: String? = null,
    ): Call<List<Shelf>>

    // Fetches a shelf by ID.
    @GET("/shelves/{id}")
    fun getShelf(@Path("id") id: String): Call<Shelf>

    // Creates a shelf.
    @POST("shelves")
    fun createShelf(@Body title: TitleBody): Call<Shelf>

    /**
     * As a HEAD call this returns only a status. The follower list itself comes from getFollowers.
     */
    @HEAD("users/{id}/followers")
    fun checkUserFollowers(@Path("id") id: String): Call<Void>

    /** The HEAD form of getFriends: its X-Garvira-Privacy header is the friends list's privacy. */
    @HEAD("users/{id}/friends")
    fun checkUserFriends(@Path("id") id: String): Call<Void>

    // Updates fields of a user.
    @PUT("users/{id}")
    fun updateUserFields(
        @Path("id") userId: String,
        @Body body: Map<String, @JvmSuppressWildcards Any?>,
    ): Call<Void>

    // Updates the device token of a user.
    @PUT("users/{id}")
    fun updateUserDeviceToken(
        @Path("id") id: String,
        @Body stripe: HTTPUser.DeviceToken,
    ): Call<RawResponse>

    // Follows a user.
    @POST("users/{id}/following/{friendId}")
    fun followUser(
        @Path("id") id: String,
        @Path("friendId") friendId: String,
    ): Call<RawResponse>

    // Updates the privacy of the following list.
    @PUT("users/{id}/following")
    fun updateFollowing(
        @Path("id") token: String,
        @Body profile: PrivacyValueBody,
    ): Call<Void>

    // Removes a user from the following list.
    @DELETE("users/{id}/following/{friendId}")
    fun unfollowUser(
        @Path("id") id: String,
        @Path("friendId") friendId: String,
    ): Call<RawResponse>

    // Searches users with pagination and prefix.
    @GET("users/search")
    fun searchUsers(
        @Query("q") query: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("school") schoolId: String?,
        @Query("account_type") accountType: String?,
        @Query("prefix") prefix: Boolean = true,
    ): Call<List<SearchResultItem<UserSearchResult>>>

    // Fetches the hourly reading preferences of a user.
    @GET("/users/{id}/statistics/reading-preferences/hour")
    fun getHourReadingPreferences(
        @Path("id") userId: String,
    ): Call<List<ReadingHourPreferences>>

    // Fetches the category reading preferences of a user.
    @GET("/users/{id}/statistics/reading-preferences/category")
    fun getCategoryReadingPreferences(
        @Path("id") userId: String,
    ): Call<List<ReadingCategoryPreferences>>

    // Fetches the all-time reading statistics of a user.
    @GET("users/{id}/statistics/all-time")
    fun getUserAllTimeStats(
        @Path("id") userId: String,
    ): Call<ReadingStatistics>

    // Fetches the all-time author statistics of a user.
    @GET("/users/{id}/statistics/all-time/authors")
    fun getAuthorStats(
        @Path("id") userId: String,
    ): Call<List<AuthorStats>>

    // Updates user reading objectives.
    @PUT("users/{id}")
    fun updateUserObjectives(
        @Path("id") userId: String,
        @Body body: HTTPUser.ReadingObjectives,
    ): Call<Void>

    // Uploads a user profile cover image.
    @PUT("users/{id}/cover")
    fun updateUserCover(
        @Path("id") id: String,
        @Body image: RequestBody,
    ): Call<RawResponse>

    // Updates a user profile image.
    @PUT("users/{id}/image")
    fun updateUserImage(
        @Path("id") id: String,
        @Body image: RequestBody,
    ): Call<RawResponse>

    // Updates the Stripe data of a user.
    @PUT("users/{id}")
    fun updateUserStripe(
        @Path("id") id: String,
        @Body stripe: HTTPUser.UserStripe,
    ): Call<RawResponse>

    // Deletes a shelf.
    @DELETE("shelves/{id}")
    fun deleteShelf(
        @Path("id") id: String,
    ): Call<RawResponse>

    // Updates the privacy of a shelf.
    @PUT("/shelves/{id}")
    fun updateShelfPrivacy(
        @Path("id") id: String,
        @Body update: SimplePrivacyBody,
    ): Call<RawResponse>

    // Fetches the root bookstore.
    @GET("stores/root")
    fun getStoreRoot(): Call<BookstoreRoot>

    //---------------------------------------------FORMS--------------------------------------

    // Fetches users related to a form by slug.
    @GET("forms/{id}/{slug}")
    fun getFormsBySlug(
        @Path("id") id: String,
        @Path("slug") slug: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<HTTPUser.UserResult>>

    //---------------------------------------------LIBRARY--------------------------------------
    // Fetches the paginated form IDs of a shelf.
    @GET("/shelves/{id}/forms")
    fun getShelfForms(
        @Path("id") id: String,
        @Query("sort") sort: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<String>>

    // Removes forms from a shelf.
    @DELETE("shelves/{id}/forms")
    fun removeShelfForms(
        @Path("id") id: String,
        @Query("form") form: Array<String>,
    ): Call<RawResponse>

    // Adds forms to a shelf.
    @PATCH("shelves/{id}/forms")
    fun updateShelfForms(
        @Path("id") shelfId: String,
        @Query("form") form: Array<String>,
    ): Call<RawResponse>

    //--------------------------------------------- MISC --------------------------------------
    // Updates the privacy of the friends list.
    @PUT("users/{id}/friends")
    fun updateFriends(
        @Path("id") token: String,
        @Body profile: PrivacyValueBody,
    ): Call<Void>

    // Removes a user from the friends list.
    @DELETE("users/{id}/friends/{friendId}")
    fun removeFriend(
        @Path("id") id: String,
        @Path("friendId") friendId: String,
    ): Call<RawResponse>

    // Adds a user to the friends list.
    @POST("users/{id}/friends/{friendId}")
    fun addFriend(
        @Path("id") id: String,
        @Path("friendId") friendId: String,
    ): Call<RawResponse>

    // Deletes a user.
    @DELETE("users/{id}")
    fun deleteUser(
        @Path("id") id: String,
    ): Call<RawResponse>

    // Fetches the grantable courses of a grant type.
    @GET("{slug}/courses")
    fun getGrantableCourses(@Path("slug") grantTypeSlug: String): Call<List<GrantableCourse>>

    // Updates the profile of a user.
    @PUT("users/{id}/profile")
    fun updateProfile(
        @Path("id") id: String,
        @Body profile: JsonObject,
    ): Call<RawResponse>

    // Searches sentences in a form.
    @GET("sentences/search")
    fun searchSentences(
        @Query("q") query: String,
        @Query("form") formId: String?,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("prefix") prefix: Boolean = true,
    ): Call<List<SearchResultItem<SentenceSearchResult>>>

    // Searches authors.
    @GET("authors/search")
    fun searchAuthors(
        @Query("q") query: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("prefix") prefix: Boolean = true,
    ): Call<List<SearchResultItem<AuthorSearchResult>>>

    // Searches forms.
    @GET("forms/search")
    fun searchForms(
        @Query("q") query: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("prefix") prefix: Boolean = true,
    ): Call<List<SearchResultItem<FormSearchResult>>>

    // Searches shelves.
    @GET("shelves/search")
    fun searchShelves(
        @Query("q") query: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
        @Query("prefix") prefix: Boolean = true,
    ): Call<List<SearchResultItem<Shelf>>>

    // Updates the privacy of a read aloud.
    @PUT("/readalouds/{id}")
    fun updateReadAloudPrivacy(
        @Path("id") readAloudId: String,
        @Body body: PrivacyBody,
    ): Call<Void>

    // Deletes a read aloud.
    @DELETE("/readalouds/{id}")
    fun deleteReadAloud(@Path("id") readAloudId: String): Call<Void>

    // Updates the title of a shelf.
    @PUT("/shelves/{id}")
    fun updateShelf(
        @Path("id") id: String,
        @Body update: TitleBody,
    ): Call<Void>

    // Creates a read aloud starting at a quote.
    @POST("/quotes/{quoteId}/readalouds")
    fun createQuoteReadAloud(
        @Path("quoteId") startQuoteId: String,
        @Body body: ReadAloudPostBody,
        @Header(X_GARVIRA_READER_POSTING_CONTEXT) header: String,
    ): Call<ReadAloudPostResponse>

    // Fetches read alouds for a form.
    @GET("/forms/{formId}/readalouds")
    fun getFormReadAlouds(
        @Path("formId") formId: String,
        @Header(X_GARVIRA_READER_READING_CONTEXT) header: String,
        @Query("sort") sortKey: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<ReadAloudRef>>

    // Fetches replies for a read aloud.
    @GET("/readalouds/{readAloudId}/replies")
    fun getReadAloudReplies(
        @Path("readAloudId") readAloudId: String,
        @Query("sort") sortKey: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<ReadAloudReply>>

    // Creates a reply to a read aloud.
    @POST("readalouds/{id}/replies")
    fun createReadAloudReply(
        @Path("id") readAloudId: String,
        @Body body: ReadAloudReplyPostBody,
    ): Call<ReadAloudReplyPostResponse>

    // Fetches a read aloud reply by ID.
    @GET("readalouds/{readAloudId}/replies/{readAloudReplyId}")
    fun getReadAloudReply(
        @Path("readAloudId") readAloudId: String,
        @Path("readAloudReplyId") readAloudReplyId: String,
    ): Call<ReadAloudReply>

    // Updates a read aloud reply.
    @PUT("readalouds/{readAloudId}/replies/{readAloudReplyId}")
    fun updateReadAloudReply(
        @Path("readAloudId") readAloudId: String,
        @Path("readAloudReplyId") readAloudReplyId: String,
        @Body body: ReadAloudReplyUpdateBody,
    ): Call<Void>

    // Deletes a read aloud reply.
    @DELETE("readalouds/{readAloudId}/replies/{readAloudReplyId}")
    fun deleteReadAloudReply(
        @Path("readAloudId") readAloudId: String,
        @Path("readAloudReplyId") readAloudReplyId: String,
    ): Call<Void>

    // Reports a read aloud reply.
    @POST("readalouds/{readAloudId}/replies/{readAloudReplyId}/report")
    fun reportReadAloudReply(
        @Path("readAloudId") readAloudId: String,
        @Path("readAloudReplyId") readAloudReplyId: String,
        @Body body: Report,
    ): Call<Void>

    //--------------------------------------------- SCHOOL REQUESTS --------------------------------------
    @GET("schools/{id}/requests")
    fun getSchoolRequests(
        @Path("id") schoolId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<Request>>

    /*-------------------------------------------- READER ----------------------------------------------*/

    // Fetches a translation for a language pair and query.
    @GET("reader/translations/{inLang}:{outLang}")
    fun getTranslation(
        @Path("inLang") inputLanguageTag: String,
        @Path("outLang") outputLanguageTag: String,
        @Query("q") text: String,
        @Header(X_GARVIRA_READER_POSTING_CONTEXT) header: String,
    ): Call<TranslationEntry>

    //------------------------------------------------ SEGMENTATION ------------------------------------------------
    // Streams an asset of a form segmentation.
    @GET("forms/{formId}/segmentations/{segmentationId}/assets/{assetId}?prepare=android")
    @Streaming
    fun getAssetFile(
        @Path("formId") formId: String,
        @Path("segmentationId") segmentationId: String,
        @Path("assetId") assetId: String,
        @Query("pike") pikeArgs: String?,
        @Query("runestone") runestoneArgs: String?,
    ): Call<ResponseBody>

    //------------------------------------------------ STORES ------------------------------------------------
    // Fetches a store by ID.
    @GET("stores/{id}")
    fun getStore(
        @Path("id") storeId: String,
    ): Call<Bookstore>

    // Looks up a store by slug.
    @GET("stores/lookup")
    fun lookupStoreBySlug(@Query("slug") storeSlug: String): Call<Bookstore>

    // Fetches footer forms for a store.
    @GET("stores/{id}/footer/forms")
    fun getStoreFooterForms(
        @Path("id") storeId: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("sort") sort: String,
    ): Call<List<String>>

    // Fetches an author by ID.
    @GET("authors/{id}")
    fun getAuthor(@Path("id") id: String): Call<Author>

    // Fetches forms for an author.
    @GET("authors/{id}/forms")
    fun getAuthorForms(
        @Path("id") id: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<FormResult>>

    // Fetches histogram values for a book.
    @GET("books/{id}/histogram")
    fun getBookHistogram(
        @Path("id") id: String,
        @Query("size") size: Int,
    ): Call<List<HistogramValue>>

    //------------------------------------------------ REVIEWS ------------------------------------------------
    // Fetches reviews for a book with pagination.
    @GET("books/{id}/reviews")
    fun getBookReviews(
        @Path("id") id: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<Review>>

    // Fetches a book review for the current user.
    @GET("books/{id}/reviews/mine")
    fun getMyBookReview(
        @Path("id") id: String,
    ): Call<Review>

    // Creates a book review for the specified book.
    @POST("books/{id}/reviews")
    fun createBookReview(
        @Path("id") bookId: String,
        @Body body: ReviewBody,
    ): Call<RawResponse>

    // Deletes the current user's review for a book.
    @DELETE("books/{id}/reviews/mine")
    fun deleteMyBookReview(
        @Path("id") id: String,
    ): Call<RawResponse>

    // Fetches reviews created by a user.
    @GET("users/{id}/reviews")
    fun getUserReviews(
        @Path("id") id: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<Review>>

    // Updates a review by ID.
    @PUT("reviews/{id}")
    fun updateReview(
        @Path("id") reviewId: String,
        @Body body: ReviewBody,
    ): Call<RawResponse>

    //------------------------------------------------ SCHOOLS ------------------------------------------------
    // Fetches a school by ID.
    @GET("schools/{id}")
    fun getSchool(
        @Path("id") id: String,
    ): Call<School>

    // Fetches a school library.
    @GET("schools/{id}/library")
    fun getSchoolLibrary(@Path("id") id: String): Call<Bookstore>

    // Fetches students for a school with pagination.
    @GET("schools/{id}/students")
    fun getSchoolStudents(
        @Path("id") id: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<NestedUser>>

    // Fetches teachers for a school with pagination.
    @GET("schools/{id}/teachers")
    fun getSchoolTeachers(
        @Path("id") id: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<NestedUser>>

    // Fetches schools for a user with pagination.
    @GET("users/{id}/schools")
    fun getUserSchools(
        @Path("id") id: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<School>>

    //------------------------------------------------ PAYMENT ------------------------------------------------
    // Creates a Stripe payment intent
    @POST("payment_intent")
    fun createPaymentIntent(): Call<PaymentIntentResponse>

    // Fetches a purchase invoice
    @GET("purchases/{id}/invoice.pdf")
    fun getPurchaseInvoice(@Path("id") purchaseId: String): Call<ResponseBody>

    // Fetches a Stripe checkout for a form
    @GET("forms/{id}/purchase/stripe")
    fun getStripeCheckout(
        @Path("id") formId: String,
        @Query("price_key") priceKey: String,
        @Query("purchaser_id") purchaserId: String,
        @Query("purchaser_kind") purchaserKind: String,
        @Query("for") recipientIds: List<String>,
    ): Call<FormCheckout>

    // Commandeers a form purchase
    @POST("forms/{id}/purchase/commandeer")
    fun commandeerFormPurchase(
        @Path("id") formId: String,
        @Body body: CommandeerBody,
    ): Call<Void>

    // Purchases a form with publisher credits.
    @POST("forms/{id}/purchase/publisher-credits")
    fun purchaseWithPublisherCredits(
        @Path("id") formId: String,
        @Body params: PurchaseParams.PublisherCredits,
    ): Call<Void>

    // Imports a form from an article
    @POST("forms/article")
    fun createFormFromArticle(@Body url: UploadArticleBody): Call<Form>

    // Imports a form from an epub
    @POST("forms/epub")
    fun createFormFromEpub(@Body body: RequestBody): Call<Form>

    // Imports a PDF form
    @POST("forms/pdf")
    fun createFormFromPdf(
        @Body body: RequestBody,
        @Query("filename") filename: String,
    ): Call<Form>

    // Posts a request for a form.
    @POST("forms/{id}/requests")
    fun requestForm(@Path("id") formId: String): Call<ResponseBody>

    // Purchases a form as a medium employee.
    @POST("forms/{id}/purchase/medium-employee")
    fun purchaseWithMediumEmployee(
        @Path("id") formId: String,
        @Body params: PurchaseParams.MediumEmployee,
    ): Call<Void>

    // Purchases a form through Stripe.
    @POST("forms/{id}/purchase/stripe")
    fun purchaseWithStripe(
        @Path("id") formId: String,
        @Body purchaseParams: PurchaseParams.Stripe,
    ): Call<Void>

    /**
     * This posts the same PurchaseParams.Stripe type as purchaseWithStripe, but to the /confirm
     * sub-path. The Void result means the outcome shows only in the status code.
     */
    @POST("forms/{id}/purchase/stripe/confirm")
    fun confirmStripePurchase(
        @Path("id") formId: String,
        @Body purchaseParams: PurchaseParams.Stripe,
    ): Call<Void>

    /**
     * The purchase is keyed by form ID in the path, like the other purchase calls. The request
     * body type is specific to this route.
     */
    @POST("forms/{id}/purchase/simonschuster")
    fun purchaseWithSimonSchuster(
        @Path("id") formId: String,
        @Body params: PurchaseParams.SimonSchuster,
    ): Call<Void>

    //------------------------------------------------ BOOKMARKS ------------------------------------------------
    // Adds a bookmark to a quote.

    @POST("quotes/{id}/bookmark")
    fun bookmarkQuote(@Path("id") id: String): Call<Void>

    // Fetches the bookmarks of a form.
    @GET("/forms/{id}/bookmarks")
    fun fetchBookmarksFromForm(
        @Path("id") formId: String,
        @Query("sort") sort: String = "position",
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<Bookmark>>

    /**
     * This path is relative, while fetchBookmarksFromForm uses a leading slash. The two resolve
     * the same way only when the base URL has no path prefix.
     */
    @GET("forms/bookmarked")
    fun getBookmarkedForms(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<BookmarkedForm>>

    /*
     * Invites
     */

    /**
     * Redeems an invite with the specified [token].
     */
    @POST("invitations/{token}")
    fun acceptInvitation(@Path("token") token: String): Call<RawResponse>

    /**
     * Deletes an invite with the specified [token].
     */
    @DELETE("invitations/{token}")
    fun deleteInvitation(@Path("token") token: String): Call<RawResponse>

    /**
     * Fetches invitations for the current user.
     */
    @GET("invitations")
    fun getInvitations(
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Call<List<Request>>

    /*
     * Misc
     */

    /**
     * Fetches friend requests for the specified user.
     */
    @GET("users/{id}/friends/requests")
    fun getFriendRequests(@Path("id") id: String): Call<List<Request>>

    /**
     * Fetches reading group invitations for the specified user.
     */
    @GET("users/{id}/reading-groups/invitations")
    fun getUserGroupInvitations(@Path("id") id: String): Call<List<Request>>

    /**
     * Fetches paginated followers for a user.
     */
    @GET("users/{id}/followers")
    fun getFollowers(
        @Path("id") id: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<NestedUser>>

    /**
     * Fetches paginated users followed by the specified user.
     */
    @GET("users/{id}/following")
    fun getFollowing(
        @Path("id") id: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<NestedUser>>

    /**
     * Fetches paginated friends for the specified user.
     */
    @GET("users/{id}/friends")
    fun getFriends(
        @Path("id") id: String,
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
    ): Call<List<NestedUser>>

    /**
     * This is the HEAD form of getFollowing, so only the status code tells the caller anything.
     */
    @HEAD("users/{id}/following")
    fun checkUserFollowing(@Path("id") id: String): Call<Void>

    /**
     * The response type is Void, so any body the server returns is discarded. Only success or
     * failure reaches the caller.
     */
    @POST("evenfall")
    fun postEvenfallEvent(@Body event: EvenfallEvent): Call<Void>

    /**
     * Checks availability for the specified [username].
     */
    @HEAD("users/lookup")
    fun checkUsernameAvailable(@Query("username") username: String): Call<Void>

    /**
     * A path with a leading slash resolves from the root of the base URL's host, which drops any
     * path prefix the base URL carries. A relative path such as "forms/{id}/reading-contexts"
     * keeps that prefix. Both styles appear in this interface, so they only reach the same server
     * route while the base URL has no path component.
     */
    @GET("/forms/{formId}/recommendations")
    fun getFormRecommendations(@Path("formId") formId: String): Call<List<FormRecommendation>>

    /**
     * The path is relative here, while getFormRecommendations uses a leading slash, so the two
     * differ if the base URL has a path prefix.
     */
    @GET("forms/{id}/reading-contexts")
    fun getReadingContexts(@Path("id") formId: String): Call<List<ReadingContext>>

    /**
     * Retrofit turns the Double into a query string with toString(). Values of 1e7 or more
     * therefore go out in scientific notation: 1700000000.0 is sent as "before=1.7E9", and
     * 1700000000.25 as "before=1.70000000025E9". As a HEAD call it can only return Void, so the
     * answer is carried by the status code alone.
     */
    @HEAD("users/{id}/notifications")
    fun checkUserNotifications(
        @Path("id") id: String,
        @Query("before") before: Double,
    ): Call<Void>

    /**
     * Paging works by the before cursor plus limit, with no offset. The next page is found by
     * passing a smaller before value. The Double is formatted the same way as in
     * checkUserNotifications, so large values go out in scientific notation.
     */
    @GET("users/{id}/notifications")
    fun getNotifications(
        @Path("id") id: String,
        @Query("before") before: Double,
        @Query("limit") limit: Int,
    ): Call<List<Notification>>
}
