package com.garvira.android.flux.actions

import asset.Asset
import com.garvira.android.flux.states.AudioBookPlayerState
import com.garvira.android.models.AudioPing
import com.garvira.android.models.Segmentation
import tw.geothings.rekotlin.Action

object AudioBookPlayerActions {
    /**
     * Opens the player on form [formId], at sentence [startSentenceId] and [startPosition] seconds
     * when both are given (an audio bookmark); audioBookPlayerMiddleware fetches its segmentations.
     */
    data class Open(val formId: String, val startSentenceId: Int? = null, val startPosition: Float? = null) : Action
    /** Asset [asset] of [segmentation] was fetched (AudioBookRequest). */
    data class SetAsset(val asset: Asset, val segmentation: Segmentation, val error: Throwable?) : Action
    /** Where AudioBookService's player stands: its status, the spine index, position and length in ms, speed, the form played. */
    data class SetPlayback(
        val segmentationId: String?,
        val status: AudioBookPlayerState.Status,
        val currentPlayingIndex: Int?,
        val positionMs: Long?,
        val playerDurationMs: Long?,
        val playbackSpeed: Float?,
        val formId: String?,
    ) : Action
    /** The sleep timer AudioBookService runs. */
    data class SetStandby(val standby: AudioBookPlayerState.StandbyState.StandbyOption, val standbyTimeMillis: Long?) : Action
    /** The last place listened to in [segmentationId], kept until it is sent. */
    data class ArchivePing(val segmentationId: String, val ping: AudioPing) : Action
    /** The app settings' choice to download audiobooks on Wi-Fi only. */
    data class SetDownloadOnlyOnWifi(val downloadOnlyOnWifi: Boolean) : Action
    /** AudioBookService stopped: the player is no longer active. */
    object Close : Action
}
