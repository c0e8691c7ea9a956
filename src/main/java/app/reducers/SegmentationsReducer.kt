package app.reducers

import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.SegmentationsState
import com.garvira.android.models.Segmentation
import tw.geothings.rekotlin.Action

/**
 * A form's segmentation is being fetched (by form id) from its request until its answer; the
 * segmentation fetched, or the one an asset was fetched for, is kept by id.
 */
fun segmentationsReducer(action: Action, state: AppState): SegmentationsState {
    val segmentations = state.segmentations
    fun kept(segmentation: Segmentation) = segmentations.copy(objects = segmentations.objects + (segmentation.id to segmentation))
    return when (action) {
        is SegmentationsRequests.Fetch.Started -> segmentations.copy(fetching = segmentations.fetching + action.formId)
        is SegmentationsRequests.Fetch.Success -> kept(action.segmentation).copy(fetching = segmentations.fetching - action.formId)
        is SegmentationsRequests.Fetch.Failure -> segmentations.copy(fetching = segmentations.fetching - action.formId)
        is ReaderActions.SetAsset -> kept(action.segmentation)
        is AudioBookPlayerActions.SetAsset -> kept(action.segmentation)
        else -> segmentations
    }
}
