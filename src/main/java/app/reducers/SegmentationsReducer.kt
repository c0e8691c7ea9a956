package app.reducers

import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.SegmentationsState
import tw.geothings.rekotlin.Action

/** The segmentation an asset was fetched for is kept by id, and is no longer being fetched. */
fun segmentationsReducer(action: Action, state: AppState): SegmentationsState {
    val segmentations = state.segmentations
    val segmentation = when (action) {
        is ReaderActions.SetAsset -> action.segmentation
        is AudioBookPlayerActions.SetAsset -> action.segmentation
        else -> return segmentations
    }
    return segmentations.copy(
        objects = segmentations.objects + (segmentation.id to segmentation),
        fetching = segmentations.fetching - segmentation.id,
    )
}
