/*
 * Uploads a bitmap as the profile image or cover of a user, group or course. buildRequestCall
 * writes the bitmap to a temporary file in the cache directory, optionally shows a progress toast
 * and chooses the API endpoint from the upload type. onSuccess and onFailure delete that file and
 * show a result toast, and on success a fetch of the same entity is dispatched. The file field is
 * the state shared between these steps, so the callbacks rely on buildRequestCall having run
 * first.
 */
package com.garvira.android.flux.requests

import android.graphics.Bitmap
import android.widget.Toast
import app.api.GarviraApiService
import com.garvira.android.extensions.getAppContext
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.network.models.RawResponse
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.RequestBody
import app.resources.StringIds
import retrofit2.Call
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageRequests {

    class UploadImage(
        private val id: String,
        private val photo: Bitmap,
        private val type: UploadImageType,
        private val displayMessage: Boolean = true
    ) : DragonstoneRequest<RawResponse>() {
        /**
         * Set when the call is built and read by both callbacks for cleanup; it stays null if temp
         * file creation throws.
         */
        private var file: File? = null

        override fun buildRequestCall(client: GarviraApiService): Call<RawResponse>? {
            try {
                // createTempFile adds a unique part to the name, so concurrent uploads each get
                // their own file.
                file = File.createTempFile("image", ".png", getAppContext().cacheDir)
                file?.let { file ->
                    if (displayMessage) {
                        if (type.isCover)
                            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.uploadingCover)))
                        else
                            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.uploadingImage)))
                    }
                    // The body reads from the file, so the file has to outlive this method; it is
                    // removed only in the callbacks.
                    val requestBody = createRequestBody(photo, file)
                    return when (type) {
                        UploadImageType.USER_IMAGE -> client.updateUserImage(id, requestBody)
                        UploadImageType.USER_COVER -> client.updateUserCover(id, requestBody)
                        UploadImageType.GROUP_IMAGE -> client.updateGroupImage(id, requestBody)
                        UploadImageType.GROUP_COVER -> client.updateGroupCover(id, requestBody)
                        UploadImageType.COURSE_IMAGE -> client.updateCourseImage(id, requestBody)
                        UploadImageType.COURSE_COVER -> client.updateCourseCover(id, requestBody)
                    }
                }
            } catch (e: IOException) {
                // A partly written file is removed before reporting; returning null below means no
                // call is built.
                file?.delete()
                dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.imageUploadFailed), Toast.LENGTH_LONG))
                eventReporter.logError("fail to create or write image to file")
            }
            return null
        }

        override fun onFailure(error: Throwable) {
            super.onFailure(error)

            // This failure toast is short, while the one for a file error while building is long.
            dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.imageUploadFailed), Toast.LENGTH_SHORT))

            try {
                file?.delete()
            } catch (e: IOException) {
                eventReporter.logError("fail to delete image")
            }
        }

        override fun onSuccess(result: RawResponse, headers: Headers) {
            try {
                file?.delete()
            } catch (e: IOException) {
                eventReporter.logError("fail to delete image")
            }

            if (displayMessage) {
                if (type.isCover)
                    dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.coverUpdated)))
                else
                    dispatch(FeedbackAction.ShowToast(getAppContext().getString(StringIds.imageUpdated)))
            }

            // Each type maps to the fetch for its owning entity with the same id, e.g. GROUP_COVER
            // dispatches GroupsRequests.Fetch(id).
            val request: DragonstoneRequest<out Any>? = when (type) {
                UploadImageType.USER_IMAGE, UploadImageType.USER_COVER -> UserRequests.Fetch(id)
                UploadImageType.GROUP_IMAGE, UploadImageType.GROUP_COVER -> GroupsRequests.Fetch(id)
                UploadImageType.COURSE_IMAGE, UploadImageType.COURSE_COVER -> CoursesRequests.Fetch(id)
            }
            request?.let { dispatch(it) }
        }

        private fun createRequestBody(bitmap: Bitmap, file: File): RequestBody {
            // The bitmap is compressed to JPEG at quality 100 in memory, then copied to the file;
            // use closes both streams even when a write throws, and the IOException reaches the
            // catch in buildRequestCall.
            ByteArrayOutputStream().use { byteArrayOutputStream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                FileOutputStream(file).use { out ->
                    out.write(byteArrayOutputStream.toByteArray())
                    out.flush()
                }
            }
            // The media type matches the JPEG format used for compression above.
            return RequestBody.create(MediaType.parse("image/jpeg"), file)
        }

        /**
         * isCover only selects between the cover and image toast texts; the endpoint and refetch
         * are chosen from the constant itself.
         */
        enum class UploadImageType(val isCover: Boolean) {
            USER_IMAGE(false),
            USER_COVER(true),
            GROUP_IMAGE(false),
            GROUP_COVER(true),
            COURSE_IMAGE(false),
            COURSE_COVER(true);
        }
    }
}
