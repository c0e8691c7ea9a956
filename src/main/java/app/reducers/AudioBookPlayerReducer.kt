package app.reducers

import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AudioBookPlayerState
import java.util.UUID
import tw.geothings.rekotlin.Action

/**
 * Opening the player on a form starts a listening session (a new session id) on it; what belonged
 * to another form (segmentation, position, assets) is dropped. A fetched asset of the form playing
 * is kept by id, and gives the segmentation played.
 */
fun audioBookPlayerReducer(action: Action, state: AppState): AudioBookPlayerState {
    val player = state.audioBookPlayer
    return when (action) {
        is AudioBookPlayerActions.Open ->
            if (player.formId == action.formId) player.copy(isActive = true, sessionIdentifier = UUID.randomUUID().toString())
            else AudioBookPlayerState(
                formId = action.formId,
                isActive = true,
                sessionIdentifier = UUID.randomUUID().toString(),
                playbackSpeed = player.playbackSpeed,
                standby = player.standby,
                downloadOnlyOnWify = player.downloadOnlyOnWify,
                archivedPings = player.archivedPings,
            )
        is AudioBookPlayerActions.SetAsset ->
            if (action.error != null || action.asset.formId != player.formId) player
            else player.copy(assets = player.assets + (action.asset.assetId to action.asset), segmentationId = action.segmentation.id)
        else -> player
    }
}
