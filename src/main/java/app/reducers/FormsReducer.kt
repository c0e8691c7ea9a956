package app.reducers

import asset.Asset
import com.garvira.android.assets.AssetsService
import com.garvira.android.extensions.overwriteAt
import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FormsActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.FormsState
import tw.geothings.rekotlin.Action

/**
 * Forms fetched are kept by id, a later copy replacing an earlier one. A page of readers is placed
 * at its offset ("" where a page is missing). An asset fetched without error counts as downloaded
 * for its form and segmentation, with its file's size; a form cleared or whose assets are deleted
 * has nothing downloaded. A change of user forgets what was fetched (a form's access is the user's)
 * but keeps what is downloaded on the device, which a refresh reads again from the device's folders.
 */
fun formsReducer(action: Action, state: AppState): FormsState {
    val forms = state.forms

    fun downloaded(asset: Asset, error: Throwable?): FormsState {
        if (error != null) return forms
        val held = forms.downloadStates[asset.formId] ?: FormsState.DownloadState()
        val download = held.copy(
            assets = held.assets + (asset.segmentationId to held.assets[asset.segmentationId].orEmpty() + asset.assetId),
            assetSizesInBytes = held.assetSizesInBytes + (asset.assetId to asset.file.length()),
        )
        return forms.copy(downloadStates = forms.downloadStates + (asset.formId to download))
    }

    return when (action) {
        is FormsRequests.Fetch.Success -> forms.copy(objects = forms.objects + (action.form.id to action.form))
        is FormsRequests.BatchFetch.Success -> forms.copy(objects = forms.objects + action.forms.associateBy { it.id })
        is FormsRequests.Update.Success -> {
            val form = forms.objects[action.formId] ?: return forms
            forms.copy(objects = forms.objects + (form.id to form.copy(title = action.title ?: form.title)))
        }
        is FormsRequests.FetchReaders.Success -> forms.copy(
            readers = forms.readers + (action.formId to forms.readers[action.formId].overwriteAt(action.readers, action.offset, "")),
            readersCount = action.totalCount?.let { forms.readersCount + (action.formId to it) } ?: forms.readersCount,
        )
        is FormsRequests.FetchReadingContexts.Success ->
            forms.copy(readingContexts = forms.readingContexts + (action.formId to action.readingContexts))
        is FormsRequests.FetchRecommendations.Success ->
            forms.copy(recommendations = forms.recommendations + (action.formId to action.recommendedFormIds))
        is ReaderActions.SetAsset -> downloaded(action.asset, action.error)
        is AudioBookPlayerActions.SetAsset -> downloaded(action.asset, action.error)
        is FormsActions.ClearForm -> forms.copy(objects = forms.objects - action.formId, downloadStates = forms.downloadStates - action.formId)
        is FormsActions.DeleteFormAssets -> forms.copy(downloadStates = forms.downloadStates - action.formId)
        is FormsActions.RefreshDownloadStates -> forms.copy(downloadStates = downloadStatesOnDisk())
        is AuthActions.SetAuth -> FormsState(downloadStates = forms.downloadStates)
        else -> forms
    }
}

/** What is on the device, read again from its folders: filesDir/forms/<formId>/<segmentationId>/<assetId>, leaving out partial, lock and sidecar files. */
private fun downloadStatesOnDisk(): Map<String, FormsState.DownloadState> =
    AssetsService.formsDir.listFiles().orEmpty().filter { it.isDirectory }.associate { formDir ->
        val segmentations = formDir.listFiles().orEmpty().filter { it.isDirectory }
        formDir.name to FormsState.DownloadState(
            assets = segmentations.associate { dir -> dir.name to dir.listFiles().orEmpty().filter(::isAssetFile).map { it.name }.toSet() },
            assetSizesInBytes = segmentations.flatMap { dir -> dir.listFiles().orEmpty().filter(::isAssetFile) }.associate { it.name to it.length() },
        )
    }

private fun isAssetFile(file: java.io.File) = file.isFile && file.extension !in setOf("lock", "sidecar", "tmp")
