package app.reducers

import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.AudioBookPlayerState
import java.util.UUID
import tw.geothings.rekotlin.Action

/**
 * Opening the player on a form starts a listening session (a new session id) on it; what belonged
 * to another form (segmentation, position, assets) is dropped. A fetched asset of the form playing
 * is kept by id, and gives the segmentation played, as does the form's fetched segmentation.
 * An audio bookmark's sentence and position are kept until the player reports playing. The rest
 * is what AudioBookService reports; a report on the player's form names the segmentation played
 * when the player knows none yet (the form's fetched segmentation may have come before Open).
 */
fun audioBookPlayerReducer(action: Action, state: AppState): AudioBookPlayerState {
    val player = state.audioBookPlayer
    return when (action) {
        is AudioBookPlayerActions.Open ->
            if (player.formId == action.formId) player.copy(
                isActive = true,
                sessionIdentifier = UUID.randomUUID().toString(),
                startSentenceId = action.startSentenceId,
                startPosition = action.startPosition,
            )
            else AudioBookPlayerState(
                formId = action.formId,
                isActive = true,
                sessionIdentifier = UUID.randomUUID().toString(),
                startSentenceId = action.startSentenceId,
                startPosition = action.startPosition,
                playbackSpeed = player.playbackSpeed,
                standby = player.standby,
                downloadOnlyOnWify = player.downloadOnlyOnWify,
                archivedPings = player.archivedPings,
            )
        is AudioBookPlayerActions.SetAsset ->
            if (action.error != null || action.asset.formId != player.formId) player
            else player.copy(assets = player.assets + (action.asset.assetId to action.asset), segmentationId = action.segmentation.id)
        is SegmentationsRequests.Fetch.Success ->
            if (action.formId != player.formId) player
            else player.copy(segmentationId = action.segmentation.id)
        is AudioBookPlayerActions.SetPlayback -> {
            val segmentationId = player.segmentationId ?: action.segmentationId.takeIf { action.formId == player.formId }
            if (action.segmentationId != null && action.segmentationId != segmentationId) player
            else player.copy(
                segmentationId = segmentationId,
                status = action.status,
                currentPlayingIndex = action.currentPlayingIndex ?: player.currentPlayingIndex,
                positionMs = action.positionMs ?: player.positionMs,
                playerDurationMs = action.playerDurationMs ?: player.playerDurationMs,
                playbackSpeed = action.playbackSpeed ?: player.playbackSpeed,
                startSentenceId = if (action.status == AudioBookPlayerState.Status.PLAYING) null else player.startSentenceId,
                startPosition = if (action.status == AudioBookPlayerState.Status.PLAYING) null else player.startPosition,
            )
        }
        is AudioBookPlayerActions.SetStandby ->
            player.copy(standby = action.standby, standbyTimeMillis = action.standbyTimeMillis)
        is AudioBookPlayerActions.ArchivePing ->
            player.copy(archivedPings = player.archivedPings + (action.segmentationId to action.ping))
        is AudioBookPlayerActions.SetDownloadOnlyOnWifi ->
            player.copy(downloadOnlyOnWify = action.downloadOnlyOnWifi)
        is AudioBookPlayerActions.Close ->
            player.copy(isActive = false, status = AudioBookPlayerState.Status.STOPPED)
        else -> player
    }
}
