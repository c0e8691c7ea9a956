/*
 * Shows a two-choice dialog that sends the user to a gallery picker or the camera, then turns the
 * returned activity result into an image upload dispatched to the store. showPickerDialog launches
 * with the gallery or camera request code of a PickerSource. The host must forward its activity
 * result to onPickerResult. That method maps the request code to an upload type and target id,
 * pulls a bitmap out with extractBitmap, and dispatches UploadImage. courseId and groupId supply
 * the target for course and group codes, while user codes use the signed-in id from store state;
 * failures surface as a long toast through a FeedbackAction.
 */
package com.garvira.android.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.auth.AppComponent
import app.auth.RequestCode
import com.garvira.android.extensions.ItemAdapter
import com.garvira.android.extensions.buildClickListener
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.ImageRequests.UploadImage
import java.io.FileNotFoundException
import java.io.IOException
import resources.R

/**
 * Both ids default to null; a course or group result arriving while the matching id is null is
 * consumed without any upload.
 */
class ImagePicker(
    private val courseId: String? = null,
    private val groupId: String? = null
) : AppComponent {

    /**
     * Shared by the failed-extraction path and the unexpected-result-code path in onPickerResult.
     */
    private fun showPickerError(context: Context) {
        store.dispatch(
            FeedbackAction.ShowToast(context.getString(R.string.image_picker_error), Toast.LENGTH_LONG)
        )
    }

    /**
     * Tries the "data" extra first, which is where a camera capture without an output URI returns
     * its thumbnail bitmap, then falls back to decoding the content URI that a gallery pick
     * returns. A null intent, a missing URI or a read failure is logged and yields null, which
     * onPickerResult treats as an error.
     */
    fun extractBitmap(context: Context, intent: Intent?): Bitmap? {
        if (intent == null) {
            eventReporter.logWarning("image picker no intent")
            return null
        }
        val bitmap = intent.extras?.get("data") as? Bitmap
        if (bitmap != null) {
            return bitmap
        }
        val uri = intent.data
        if (uri != null) {
            // A missing file or a read error is logged with the URI as metadata and falls through
            // to return null.
            try {
                return MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
            } catch (e: FileNotFoundException) {
                eventReporter.logError("image picker failure", e, metadata = mapOf("uri" to uri.toString()))
            } catch (e: IOException) {
                eventReporter.logError("image picker failure", e, metadata = mapOf("uri" to uri.toString()))
            }
        } else {
            eventReporter.logError("image picker no bitmap")
        }
        return null
    }

    /**
     * Returns false only when context is null or the request code is none of the twelve codes
     * below, so codes from SHARE and the CREATE_COURSE sources come back false. True means the
     * result was consumed, even when nothing was uploaded.
     */
    fun onPickerResult(context: Context?, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (context == null) {
            return false
        }

        val itemId: String?
        val itemType: UploadImage.UploadImageType
        // The camera and gallery codes of one kind share a branch because only the target matters;
        // for example IMAGE_PICKER_GALLERY_COVER_COURSE gives COURSE_COVER with courseId.
        when (requestCode) {
            RequestCode.IMAGE_PICKER_CAMERA_IMAGE.requestCode,
            RequestCode.IMAGE_PICKER_GALLERY_IMAGE.requestCode -> {
                itemType = UploadImage.UploadImageType.USER_IMAGE
                itemId = store.state.auth.id
            }
            RequestCode.IMAGE_PICKER_CAMERA_COVER.requestCode,
            RequestCode.IMAGE_PICKER_GALLERY_COVER.requestCode -> {
                itemType = UploadImage.UploadImageType.USER_COVER
                itemId = store.state.auth.id
            }
            RequestCode.IMAGE_PICKER_CAMERA_IMAGE_COURSE.requestCode,
            RequestCode.IMAGE_PICKER_GALLERY_IMAGE_COURSE.requestCode -> {
                itemType = UploadImage.UploadImageType.COURSE_IMAGE
                itemId = courseId
            }
            RequestCode.IMAGE_PICKER_CAMERA_COVER_COURSE.requestCode,
            RequestCode.IMAGE_PICKER_GALLERY_COVER_COURSE.requestCode -> {
                itemType = UploadImage.UploadImageType.COURSE_COVER
                itemId = courseId
            }
            RequestCode.IMAGE_PICKER_CAMERA_IMAGE_GROUP.requestCode,
            RequestCode.IMAGE_PICKER_GALLERY_IMAGE_GROUP.requestCode -> {
                itemType = UploadImage.UploadImageType.GROUP_IMAGE
                itemId = groupId
            }
            RequestCode.IMAGE_PICKER_CAMERA_COVER_GROUP.requestCode,
            RequestCode.IMAGE_PICKER_GALLERY_COVER_GROUP.requestCode -> {
                itemType = UploadImage.UploadImageType.GROUP_COVER
                itemId = groupId
            }
            else -> return false
        }

        // For example, a course code on a picker built without courseId returns true with no
        // upload and no toast.
        if (itemId == null) {
            return true
        }

        // RESULT_OK with no decodable bitmap shows the error toast, a cancel is silent, and any
        // other result code also shows the toast.
        when (resultCode) {
            Activity.RESULT_OK -> {
                val bitmap = extractBitmap(context, data)
                if (bitmap == null) {
                    showPickerError(context)
                    return true
                }

                store.dispatch(UploadImage(itemId, bitmap, itemType))
            }

            Activity.RESULT_CANCELED -> return true
            else -> showPickerError(context)
        }

        return true
    }

    fun showPickerDialog(
        activity: Activity? = null,
        fragment: Fragment? = null,
        title: String,
        source: PickerSource
    ) {
        // Prefers the activity, then the fragment's context; with neither, or a fragment not
        // attached to a context, no dialog is shown.
        val context = activity ?: fragment?.context ?: return

        val galleryAdapter = ItemAdapter.Item(context.getString(R.string.from_your_photos), null).apply {
            action = {
                val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).apply {
                    this.type = "image/*"
                }

                activity?.startActivityForResult(
                        Intent.createChooser(photoPickerIntent, context.getString(R.string.image_chooser_title)),
                        source.galleryRequestCode
                )

                fragment?.startActivityForResult(
                        Intent.createChooser(photoPickerIntent, context.getString(R.string.image_chooser_title)),
                        source.galleryRequestCode
                )
            }
        }
        val cameraAdapter = ItemAdapter.Item(context.getString(R.string.take_picture), null).apply {
            // No EXTRA_OUTPUT is set, so the camera returns its image in the "data" extra that
            // extractBitmap reads first.
            action = {
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                activity?.startActivityForResult(takePictureIntent, source.cameraRequestCode)
                fragment?.startActivityForResult(takePictureIntent, source.cameraRequestCode)
            }
        }

        // List order is the dialog order: gallery first, camera second.
        val adapterItems = listOf(galleryAdapter, cameraAdapter)
        AlertDialog.Builder(context)
                .setAdapter(ItemAdapter(context, adapterItems), adapterItems.buildClickListener())
                .setTitle(title)
                .show()
    }

    /**
     * Pairs each upload target with its gallery and camera request codes; only the twelve codes of
     * IMAGE, COVER and the group and course entries are recognised by onPickerResult.
     */
    enum class PickerSource(val galleryRequestCode: Int, val cameraRequestCode: Int) {
        SHARE(
            RequestCode.IMAGE_PICKER_GALLERY_SHARE.requestCode,
            RequestCode.IMAGE_PICKER_CAMERA_SHARE.requestCode
        ),
        IMAGE(
            RequestCode.IMAGE_PICKER_GALLERY_IMAGE.requestCode,
            RequestCode.IMAGE_PICKER_CAMERA_IMAGE.requestCode
        ),
        COVER(RequestCode.IMAGE_PICKER_GALLERY_COVER.requestCode, RequestCode.IMAGE_PICKER_CAMERA_COVER.requestCode),
        GROUP_IMAGE(RequestCode.IMAGE_PICKER_GALLERY_IMAGE_GROUP.requestCode, RequestCode.IMAGE_PICKER_CAMERA_IMAGE_GROUP.requestCode),
        GROUP_COVER(RequestCode.IMAGE_PICKER_GALLERY_COVER_GROUP.requestCode, RequestCode.IMAGE_PICKER_CAMERA_COVER_GROUP.requestCode),
        COURSE_IMAGE(RequestCode.IMAGE_PICKER_GALLERY_IMAGE_COURSE.requestCode, RequestCode.IMAGE_PICKER_CAMERA_IMAGE_COURSE.requestCode),
        COURSE_COVER(RequestCode.IMAGE_PICKER_GALLERY_COVER_COURSE.requestCode, RequestCode.IMAGE_PICKER_CAMERA_COVER_COURSE.requestCode),
        CREATE_COURSE_IMAGE(
            RequestCode.IMAGE_PICKER_GALLERY_CREATE_COURSE_IMAGE.requestCode,
            RequestCode.IMAGE_PICKER_CAMERA_CREATE_COURSE_IMAGE.requestCode
        ),
        CREATE_COURSE_COVER(
            RequestCode.IMAGE_PICKER_GALLERY_CREATE_COURSE_COVER.requestCode,
            RequestCode.IMAGE_PICKER_CAMERA_CREATE_COURSE_COVER.requestCode
        )
    }
}
