package com.garvira.android.flux.states

import asset.Asset
import com.garvira.android.models.AudioPing
import persistence.PersistenceExcluded

/**
 * The audiobook player: the form and segmentation playing and the session its pings go under;
 * where playback stands (asset index, position and duration in ms, speed); where to start
 * (a sentence, or a position in seconds); the sleep timer; the assets fetched by asset id.
 * [downloadOnlyOnWify] and [archivedPings] (the pings not sent yet, by segmentation id) are kept
 * across starts.
 */
data class AudioBookPlayerState(
    val formId: String? = null,
    val segmentationId: String? = null,
    val sessionIdentifier: String? = null,
    val isActive: Boolean = false,
    val status: Status = Status.IDLE,
    val currentPlayingIndex: Int? = null,
    val positionMs: Long? = null,
    val playerDurationMs: Long? = null,
    val playbackSpeed: Float? = null,
    val startSentenceId: Int? = null,
    val startPosition: Float? = null,
    val standby: StandbyState.StandbyOption = StandbyState.StandbyOption.DISABLED,
    val standbyTimeMillis: Long? = null,
    val downloadOnlyOnWify: Boolean = false,
    @PersistenceExcluded val assets: Map<String, Asset> = emptyMap(),
    val archivedPings: Map<String, AudioPing> = emptyMap(),
) {
    enum class Status { IDLE, LOADING, PLAYING, PAUSED, STOPPED }

    /** The sleep timer: off, or stop at the end of the chapter. */
    class StandbyState {
        enum class StandbyOption { DISABLED, CHAPTERS_END }
    }
}
