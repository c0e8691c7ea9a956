/*
 * Lets the user pick an EPUB (and, for teacher accounts, also a PDF) through the system document
 * picker, or takes one delivered by the launching intent, then copies it to a cache file and
 * dispatches an upload request to the store. upload drives the screen: it hides the choose and
 * retry buttons, shows an animated loader and a progress bar fed from the request's progress
 * channel, then awaits the new form id. When the launching intent carried a course id, the book is
 * added to that course and the activity closes; otherwise a dialog offers to open the book. An
 * incoming EPUB is held in pendingIntent until onResume sees a signed-in user, so login has to
 * finish before that upload starts.
 */
package com.garvira.android.features.importBook

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.garvira.android.extensions.createDeepLinkPendingIntent
import com.garvira.android.extensions.getCourseId
import com.garvira.android.extensions.setCourseId
import com.garvira.android.features.book.BookFragment
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.ui.base.BaseActivity
import app.auth.RequestCode
import app.auth.RichTextSpanProvider
import app.formatting.getRichText
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import retrofit2.HttpException
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

class ImportBookActivity : BaseActivity() {

    companion object {
        /**
         * When formId is null no course id is put on the intent, so onCreate reads none and the
         * screen runs without a course.
         */
        fun start(context: Context, formId: String? = null) {
            val intent = Intent(context, ImportBookActivity::class.java)
            if (formId != null) {
                intent.setCourseId(formId)
            }
            context.startActivity(intent)
        }
    }

    /**
     * Course id read from the launching intent in onCreate; when set, a finished upload is
     * attached to this course instead of showing the open-book dialog.
     */
    private var formId: String? = null

    /**
     * Kept only for launching intents with the EPUB type, and cleared only after onResume has
     * started its upload.
     */
    private var pendingIntent: Intent? = null

    private fun showAddToCourseDialog(newFormId: String) {
        val dialog = AlertDialog.Builder(this)

        dialog.setTitle(StringIds.book_imported_title)
        dialog.setMessage(StringIds.book_imported_message)

        // Sends a deep-link pending intent to the book destination for the new form; the dialog
        // then closes and its dismiss listener finishes the activity.
        dialog.setPositiveButton(StringIds.open_book) { _, _ ->
            val pendingIntent = createDeepLinkPendingIntent(
                ViewIds.bookDestination,
                BookFragment.argsFor(newFormId)
            )

            pendingIntent.send()
        }

        dialog.setNegativeButton(StringIds.close, null)

        // Whichever way the dialog closes, Open, Close or a dismiss, the activity ends.
        dialog.setOnDismissListener { finish() }

        dialog.show()
    }

    private fun upload(uri: Uri, mimeType: String?, fileName: String?) {
        // Runs in lifecycleScope, so destroying the activity cancels it; the CancellationException
        // branch swallows that, and finally still removes the temporary copy.
        lifecycleScope.launch {
            var file: File? = null

            try {
                findViewById<Button>(ViewIds.chooseButton).visibility = View.GONE
                findViewById<Button>(ViewIds.retryButton).visibility = View.GONE

                // The background is cast to AnimationDrawable and started below, so the loader
                // animates for the whole upload.
                val completedStage = findViewById<ImageView>(ViewIds.loader).apply {
                    visibility = View.VISIBLE
                }

                val progressBar = findViewById<ProgressBar>(ViewIds.uploadingProgressBar).apply {
                    progress = 0
                    visibility = View.VISIBLE
                }

                (completedStage.background as AnimationDrawable).start()

                // The file is created off the main thread and assigned to file before the copy, so
                // finally can delete it even when copying fails.
                val tempFile = withContext(Dispatchers.IO) {
                    File.createTempFile("bookupload", "tmp", cacheDir)
                }
                file = tempFile
                withContext(Dispatchers.IO) {
                    // checkNotNull turns a null stream from the resolver into an
                    // IllegalStateException, which reaches the generic error branch and shows the
                    // retry button.
                    checkNotNull(contentResolver.openInputStream(uri)).use { inputStream ->
                        tempFile.outputStream().use { outputStream ->
                            inputStream.copyTo(outputStream)
                        }
                    }
                }

                val action = FormsRequests.UploadBook(file, mimeType, fileName)

                store.dispatch(action)

                // Child coroutine that scales each progress fraction to a percentage, e.g. 0.456
                // becomes 46; the loop ends when the channel closes, and it is cancelled along
                // with the upload coroutine.
                launch {
                    for (progress in action.progressChannel) {
                        progressBar.progress = (progress * 100).roundToInt()
                    }
                }

                // Suspends until the request ends; a null result closes the screen with no
                // message.
                val newFormId = action.awaitCompletion()

                if (newFormId == null) {
                    finish()

                    return@launch
                } else {
                    val currentFormId = formId

                    // The course request is only dispatched, not awaited, so the activity finishes
                    // right away.
                    if (currentFormId != null) {
                        store.dispatch(
                            CoursesRequests.AddBookToCourse(currentFormId, newFormId.id, false)
                        )
                        finish()
                    } else {
                        showAddToCourseDialog(newFormId.id)
                    }
                }
            } catch (e: CancellationException) {
                // A cancelled upload ends silently
            } catch (e: Exception) {
                // Any other failure is logged and toasted, and the retry button is armed to call
                // upload again with the same uri, type and name, which starts a fresh coroutine
                // and temporary file.
                eventReporter.logError("ebook upload failure", e)

                Toast.makeText(this@ImportBookActivity, getUploadErrorText(e), Toast.LENGTH_LONG)
                    .show()

                findViewById<Button>(ViewIds.retryButton).apply {
                    setOnClickListener {
                        upload(uri, mimeType, fileName)
                    }

                    visibility = View.VISIBLE
                }

                // Loader and progress bar are hidden and the animation stopped; the choose button
                // stays hidden, so retry is the only way on.
                val completedStage = findViewById<ImageView>(ViewIds.loader).apply {
                    visibility = View.GONE
                }

                findViewById<ProgressBar>(ViewIds.uploadingProgressBar).apply {
                    visibility = View.GONE
                }

                (completedStage.background as AnimationDrawable).stop()
            } finally {
                // file is set once the temp file exists, and this runs on success, failure
                // and cancellation alike.
                file?.let { tempFile ->
                    withContext(NonCancellable + Dispatchers.IO) {
                        // Failing to remove the temporary copy is ignored
                        try {
                            // A false return from delete is ignored just like a thrown error.
                            tempFile.delete()
                        } catch (ignored: Throwable) {
                        }
                    }
                }
            }
        }
    }

    private fun getUploadErrorText(e: Exception): CharSequence {
        // Only an HTTP 429 maps to the upload-limit message; every other error, HTTP or not, gets
        // the generic text.
        return if ((e is HttpException) && (e.code() == 429)) {
            getString(StringIds.too_many_books_uploaded)
        } else {
            getString(StringIds.error_while_uploading)
        }
    }

    private fun handlePickedFile(uri: Uri?) {
        // A picker result without data shows a short error toast and uploads nothing.
        if (uri == null) {
            Toast.makeText(this, getString(StringIds.error_while_uploading), Toast.LENGTH_SHORT).show()

            return
        }

        // This default stays when the query returns no cursor, the display-name column is missing,
        // its value is null, or the query throws.
        var fileName = "Document"

        try {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val displayNameColumnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)

                if (displayNameColumnIndex >= 0) {
                    // Reads the display name from the first row of the cursor.
                    cursor.moveToFirst()

                    cursor.getString(displayNameColumnIndex)?.let { displayName ->
                        fileName = displayName
                    }
                }
            }
        } catch (e: Exception) {
            eventReporter.logError("get uploaded book filename failure", e)
        }

        // The resolver's MIME type may be null and is passed on unchanged.
        upload(uri, contentResolver.getType(uri), fileName)
    }

    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            type = "*/*"

            val mimeTypes = mutableListOf("application/epub+zip")
            val state = store.state as AppState

            if (state.currentUser?.accountType == AccountType.TEACHER) {
                mimeTypes.add("application/pdf")
            }

            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
        }

        try {
            startActivityForResult(intent, RequestCode.CHOOSE_UPLOADED_EBOOK.requestCode)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, getString(StringIds.no_file_browser_found), Toast.LENGTH_SHORT).show()
            eventReporter.logError("no activity found to browse files", e)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a picker result with RESULT_OK goes on; a cancelled pick is ignored silently.
        if ((requestCode == RequestCode.CHOOSE_UPLOADED_EBOOK.requestCode) &&
            (resultCode == Activity.RESULT_OK)
        ) {
            handlePickedFile(data?.data)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(ResourceIds.activity_import_book)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        formId = intent.getCourseId()

        findViewById<Button>(ViewIds.chooseButton).setOnClickListener { openFilePicker() }

        val richTextSpanProvider = RichTextSpanProvider(this)

        // With a course id the plain course description is shown; otherwise the rich-text
        // description is built with the span provider.
        findViewById<TextView>(ViewIds.importBookDescription).text = if (formId != null) {
            getString(StringIds.import_book_course_description)
        } else {
            getRichText(StringIds.import_book_description, richTextSpanProvider)
        }
        findViewById<TextView>(ViewIds.importBookInstructions).text = getRichText(
            StringIds.import_book_instructions,
            richTextSpanProvider,
        )
        findViewById<TextView>(ViewIds.importBookNotice).text = getRichText(
            StringIds.import_book_notice,
            richTextSpanProvider,
        )

        // Only an exact EPUB type is held for upload; a signed-out user is sent to login, and
        // onResume starts the upload once signed in.
        if (intent.type == "application/epub+zip") {
            pendingIntent = intent

            val state = store.state as AppState

            if (state.auth.id == null) {
                store.dispatch(AuthActions.RequestLogin(activity = this))
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Checked on every resume: nothing happens until an auth id exists, and an intent without
        // data stays held. No file name is passed here, since the display name is not queried for
        // incoming intents.
        pendingIntent?.let { intent ->
            intent.data?.let { uri ->
                if ((store.state as AppState).auth.id != null) {
                    upload(uri, intent.type, null)

                    pendingIntent = null
                }
            }
        }
    }
}
