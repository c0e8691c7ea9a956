package asset

import android.content.Context
import com.garvira.android.assets.AssetsService
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The app's way to the assets of forms: files under AssetsService.formsDir, downloaded by
 * AssetsService when missing.
 */
class AssetsClient(private val context: Context) {

    /**
     * The asset, from disk when its file is there; otherwise AssetsService downloads it with
     * [priority] and this waits for the download. Null when the download fails.
     */
    suspend fun fetchAsset(
        assetId: String,
        segmentationId: String,
        formId: String,
        priority: AssetsService.Priority,
    ): Asset? {
        val asset = Asset(formId, segmentationId, assetId, AssetsService.assetFile(formId, segmentationId, assetId))
        if (asset.file.isFile) {
            return asset
        }
        return suspendCancellableCoroutine { continuation ->
            var token: Any? = null
            token = AssetsService.registerCompletionReceiver(context) { event ->
                if (event is AssetsService.AssetEvent.Result && event.asset == asset && continuation.isActive) {
                    token?.let { AssetsService.unregisterReceiver(context, it) }
                    continuation.resume(if (event is AssetsService.AssetEvent.Result.Success) event.asset else null)
                }
            }
            continuation.invokeOnCancellation { token?.let { AssetsService.unregisterReceiver(context, it) } }
            AssetsService.requestDownload(context, asset, priority)
        }
    }

    /** Stops every download and deletes every downloaded asset (on logout). */
    fun clearAll() {
        AssetsService.cancelAllDownloads(context)
        AssetsService.formsDir.deleteRecursively()
    }

    /** Stops the form's downloads and deletes its assets. */
    fun deleteForm(formId: String) {
        AssetsService.cancelFormDownloads(context, formId)
        AssetsService.formDir(formId).deleteRecursively()
    }

    /** Readies the folder the downloads go to (at start-up). */
    fun refresh() {
        AssetsService.formsDir.mkdirs()
    }
}
