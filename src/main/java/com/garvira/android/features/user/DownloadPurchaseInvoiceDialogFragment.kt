/*
 * Downloads the invoice PDF for one purchase into an app cache folder, shows its progress in a
 * dialog, then offers the file to a PDF viewer. onViewCreated wires the buttons and starts
 * downloadInvoice, which runs the API call off the main thread. It sends a 404 to a "no invoice"
 * state and other failures to an error state, and streams a successful body through
 * saveInvoiceToFile. renderState turns each UiState into the visibility of three view groups and
 * the dialog's cancelability. The purchase id must be in the arguments built by createArguments,
 * or reading it throws.
 */
package com.garvira.android.features.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.constraintlayout.widget.Group
import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import retrofit2.Call
import retrofit2.HttpException
import com.garvira.android.components.SectionMedium
import com.garvira.android.extensions.isTransientNetworkError
import com.garvira.android.ui.base.BaseDialogFragment
import com.google.android.material.button.MaterialButton
import app.auth.AppConfig
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds

class DownloadPurchaseInvoiceDialogFragment : BaseDialogFragment(ResourceIds.dialogDownloadPurchaseInvoice) {

    sealed class UiState {
        /**
         * count is bytes read so far and length is the body's content length, which is -1 when
         * unknown, so the bar shows indeterminate progress.
         */
        data class Downloading(val count: Long, val length: Long) : UiState()
        object NoInvoice : UiState()
        object Error : UiState()
    }

    private fun renderState(state: UiState) {
        // Returns early once the view is gone, so progress updates that arrive after the view is
        // destroyed are dropped.
        val rootView = view ?: return
        val downloading = state is UiState.Downloading
        // Back and outside taps cannot dismiss the dialog mid-download, but the close and cancel
        // buttons still call dismissAllowingStateLoss.
        isCancelable = !downloading
        rootView.findViewById<Group>(ViewIds.downloadGroup).visibility = if (downloading) View.VISIBLE else View.GONE
        rootView.findViewById<Group>(ViewIds.noInvoiceGroup).visibility = if (state is UiState.NoInvoice) View.VISIBLE else View.GONE
        rootView.findViewById<Group>(ViewIds.errorGroup).visibility = if (state is UiState.Error) View.VISIBLE else View.GONE
        if (state is UiState.Downloading) {
            val progressView = rootView.findViewById<ProgressBar>(ViewIds.downloadProgressBar)
            if (state.length > 0) {
                // For example, 4096 of 8192 bytes gives 50, and 3 of 7 gives 42.857, which rounds
                // to 43.
                progressView.progress = (100.0 * state.count / state.length).roundToInt()
                progressView.isIndeterminate = false
            } else {
                progressView.isIndeterminate = true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<SectionMedium>(ViewIds.header).bind(
            SectionMedium.SectionMediumData(titleResId = StringIds.invoiceDownloadTitle)
        )
        view.findViewById<MaterialButton>(ViewIds.closeButton).setOnClickListener(::onCloseClicked)
        view.findViewById<MaterialButton>(ViewIds.cancelButton).setOnClickListener(::onCancelClicked)
        view.findViewById<MaterialButton>(ViewIds.retryButton).setOnClickListener(::onRetryClicked)
        view.findViewById<MaterialButton>(ViewIds.downloadButton).setOnClickListener(::onDownloadClicked)
        // Shows the spinner right away, before the coroutine below reaches its first state update.
        renderState(UiState.Downloading(0, -1))
        // The coroutine is tied to the view lifecycle, so it is cancelled when the view is
        // destroyed, and it waits until the fragment is started.
        viewLifecycleOwner.lifecycleScope.launchWhenStarted {
            downloadInvoice()
        }
    }

    private suspend fun downloadInvoice() {
        // Declared outside the try so the catch block can cancel a request that is still open.
        var call: Call<ResponseBody>? = null
        try {
            renderState(UiState.Downloading(0, -1))
            val invoiceCall = apiService.getPurchaseInvoice(purchaseId)
            call = invoiceCall
            // The request blocks, so it runs off the main thread.
            val response = withContext(Dispatchers.IO) { invoiceCall.execute() }
            // A 404 means there is no invoice, not a failure, so it is neither logged nor shown as
            // an error.
            if (response.code() == 404) {
                renderState(UiState.NoInvoice)
                return
            }
            if (!response.isSuccessful) {
                throw HttpException(response)
            }
            // A null body makes checkNotNull throw, which the catch below turns into the Error
            // state.
            val file = saveInvoiceToFile(checkNotNull(response.body())) { count, length ->
                renderState(UiState.Downloading(count, length))
            }
            openInvoice(file)
            dismissAllowingStateLoss()
        } catch (e: Exception) {
            call?.cancel()
            // The catch above also catches coroutine cancellation, so it is rethrown here to let
            // cancellation propagate instead of showing Error.
            if (e is CancellationException) throw e
            // Transient network errors still show Error but are not reported.
            if (!e.isTransientNetworkError) {
                eventReporter.logError(
                    "invoice pdf download error",
                    e,
                    metadata = mapOf("purchase_id" to purchaseId)
                )
            }
            renderState(UiState.Error)
        }
    }

    /**
     * Throws IllegalStateException when the argument is missing.
     */
    private val purchaseId: String
        get() = checkNotNull(arguments?.getString(ARG_PURCHASE_ID))

    private fun onCloseClicked(view: View) {
        dismissAllowingStateLoss()
    }

    private fun onCancelClicked(view: View) {
        dismissAllowingStateLoss()
    }

    private fun onRetryClicked(view: View) {
        viewLifecycleOwner.lifecycleScope.launchWhenStarted { downloadInvoice() }
    }

    private fun onDownloadClicked(view: View) {
        viewLifecycleOwner.lifecycleScope.launchWhenStarted { downloadInvoice() }
    }

    private suspend fun saveInvoiceToFile(
        body: ResponseBody,
        onProgress: (Long, Long) -> Unit
    ): File = withContext(Dispatchers.IO) {
        var file: File? = null
        try {
            val invoicesDirectory = File(AppConfig.cacheDirectory, InvoicesDirectory)
            if (!invoicesDirectory.exists()) {
                invoicesDirectory.mkdirs()
            }
            // createTempFile picks a unique name, so repeated downloads never overwrite an earlier
            // file.
            file = File.createTempFile("invoice", ".pdf", invoicesDirectory)
            val contentLength = body.contentLength()
            BufferedOutputStream(FileOutputStream(file)).use { outputStream ->
                body.byteStream().use { inputStream ->
                    val data = ByteArray(BufferSize)
                    var count = 0L
                    var readCount: Int
                    while (inputStream.read(data).also { readCount = it } != -1) {
                        count += readCount.toLong()
                        // progress is rendered on the main thread
                        withContext(Dispatchers.Main) {
                            onProgress(count, contentLength)
                        }
                        outputStream.write(data, 0, readCount)
                    }
                }
                outputStream.flush()
            }
            // Returns the written file as the value of the withContext block.
            checkNotNull(file)
        } catch (e: Exception) {
            // Deletes a partly written file before rethrowing, so a truncated PDF is not left in
            // the cache.
            file?.delete()
            throw e
        }
    }

    private fun openInvoice(file: File) {
        val context = context ?: return
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(
            FileProvider.getUriForFile(
                context,
                context.packageName + ".fileprovider",
                file
            ),
            "application/pdf"
        )
        // The read grant lets the chosen viewer open the content URI, and NO_HISTORY keeps the
        // viewer activity out of the back stack.
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION
                or Intent.FLAG_ACTIVITY_NO_HISTORY
        )
        context.startActivity(
            Intent.createChooser(
                intent,
                context.getString(StringIds.openInvoiceWith)
            )
        )
    }

    companion object {
        private const val ARG_PURCHASE_ID = "purchase_id"
        private const val InvoicesDirectory = "invoices"
        private const val BufferSize = 8192
        /**
         * Callers pass this Bundle as the fragment's arguments so purchaseId can read it later.
         */
        fun createArguments(purchaseId: String): Bundle {
            return bundleOf(ARG_PURCHASE_ID to purchaseId)
        }
    }
}
