/*
 * Wraps a MediaBrowserCompat connection to a playback service and exposes transport controls and
 * custom commands to one UI surface, named by PlayerSource. Construction starts connecting at
 * once. On connect, a MediaControllerCompat is built, its callback mirrors the session's metadata
 * and playback state into fields, and queued pendingActions run once. Transport calls go through
 * the controller and do nothing while it is null, yet most user actions still send a named
 * analytics event tagged with the source and extraParams.
 */
package com.garvira.android.features.audiobook

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.os.bundleOf
import app.auth.AppComponent
import com.garvira.android.flux.states.AudioBookPlayerState

class AudioBookMediaController(context: Context, serviceComponent: ComponentName, private val source: PlayerSource) : AppComponent {

    /**
     * Merged into each event payload after the source entry, so its keys win on a clash; null adds
     * nothing.
     */
    var extraParams: Map<String, Any>? = null
    /**
     * Set only in onConnected and cleared on failure, suspension, session destruction or
     * disconnect; while null, transportControls is null too.
     */
    private var mediaController: MediaControllerCompat? = null
    private val transportControls get() = mediaController?.transportControls

    enum class PlayerSource {
        FULL_PLAYER,
        MINI_PLAYER,
        NOTIFICATION,
        AUDIO_TOC,
        ;
        /**
         * AUDIO_TOC has no label, so events sent from it carry "source" mapped to null.
         */
        val label: String?
            get() =
                when (this) {
                    FULL_PLAYER -> "Full Player"
                    MINI_PLAYER -> "Mini Player"
                    NOTIFICATION -> "Notification"
                    AUDIO_TOC -> null
                }
    }

    /**
     * onConnected runs these in insertion order and then clears the list. An action added while
     * already connected waits for the next onConnected.
     */
    val pendingActions = mutableListOf<() -> Unit>()

    var isConnected: Boolean = false

    /**
     * Hold placeholders until the session reports; a null state or a metadata without a media ID
     * falls back to these.
     */
    var playbackState: PlaybackStateCompat = idlePlaybackState
    var metadata: MediaMetadataCompat = emptyMetadata

    private val connectionCallback = BrowserConnectionCallback(context)

    private val controllerCallback = ControllerCallback()

    private val mediaBrowser =
        MediaBrowserCompat(context, serviceComponent, connectionCallback, null)

    companion object {
        private val idlePlaybackState = PlaybackStateCompat
            .Builder()
            .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
            .build()

        // Empty ID and URI strings and a zero duration, so readers of these keys get values
        // instead of null.
        private val emptyMetadata = MediaMetadataCompat
            .Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, "")
            .putString("android.media.metadata.MEDIA_URI", "")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
            .build()
    }

    init {
        // Connecting begins as soon as an instance exists; disconnect is the matching teardown.
        mediaBrowser.connect()
    }

    private inner class ControllerCallback : MediaControllerCompat.Callback() {
        override fun onMetadataChanged(mediaMetadata: MediaMetadataCompat?) {
            this@AudioBookMediaController.metadata =
                if (mediaMetadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) != null) {
                    mediaMetadata
                } else {
                    emptyMetadata
                }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            this@AudioBookMediaController.playbackState = state ?: idlePlaybackState
        }

        override fun onSessionDestroyed() {
            // A destroyed session is treated like a suspension: the controller is dropped and
            // isConnected goes false, while controllerCallback stays registered on the old
            // controller.
            connectionCallback.onConnectionSuspended()
        }
    }

    private inner class BrowserConnectionCallback(
        private val context: Context,
    ) : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            val controller =
                MediaControllerCompat(context, mediaBrowser.sessionToken)
            controller.registerCallback(controllerCallback)
            mediaController = controller
            isConnected = true

            // If an action throws, clear is never reached and the remaining actions are skipped.
            pendingActions.apply {
                forEach {
                    it.invoke()
                }
                clear()
            }
        }

        override fun onConnectionFailed() {
            isConnected = false
            mediaController = null
            eventReporter.logError("media browser connection error")
        }

        override fun onConnectionSuspended() {
            isConnected = false
            mediaController = null
        }
    }

    private class CallbackResultReceiver(
        private val callback: (Int, Bundle?) -> Unit,
        handler: Handler,
    ) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            callback(resultCode, resultData)
        }
    }

    private fun sendCommandWithCallback(
        command: String,
        bundle: Bundle?,
        callback: (Int, Bundle?) -> Unit,
    ): Boolean {
        // Checks the browser's own connection rather than isConnected. It still returns true when
        // mediaController is null and nothing was sent.
        if (!mediaBrowser.isConnected) return false
        mediaController?.let {
            // The no-argument Handler binds to the calling thread's Looper, so the result callback
            // runs on that thread and the call needs a thread with a Looper.
            val handler = Handler()
            val resultReceiver = CallbackResultReceiver(callback, handler)
            it.sendCommand(command, bundle, resultReceiver)
        }
        return true
    }

    /**
     * The result code and bundle are ignored.
     */
    private fun sendCommand(command: String, parameters: Bundle?) =
        sendCommandWithCallback(command, parameters) { _, _ -> }

    fun stop() {
        transportControls?.stop()
    }

    fun subscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        mediaBrowser.subscribe(parentId, callback)
    }

    fun unsubscribe(parentId: String, callback: MediaBrowserCompat.SubscriptionCallback) {
        mediaBrowser.unsubscribe(parentId, callback)
    }

    fun disconnect() {
        // Unregistering first stops the old controller from updating playbackState and metadata
        // after teardown.
        mediaController?.unregisterCallback(controllerCallback)
        mediaController = null
        mediaBrowser.disconnect()
        isConnected = false
    }

    fun skipToNextChapter() {
        transportControls?.skipToNext()
        // The event is tracked even when transportControls was null and nothing was skipped; the
        // other control methods do the same.
        eventReporter.trackNamedEvent("Next Chapter", mapOf(
            "source" to source.label,
        ) + (extraParams ?: emptyMap()))
    }

    fun startTrackingTouch() {
        sendCommand("start_tracking_touch_command", null)
    }

    fun stopTrackingTouch(position: Long) {
        // The final position is sent as a long in the command bundle. The drag itself is reported
        // as "Seek".
        sendCommand(
            "stop_tracking_touch_command",
            bundleOf(
                "stop_tracking_touch_param" to position,
            ),
        )
        eventReporter.trackNamedEvent("Seek", mapOf(
            "source" to source.label,
        ) + (extraParams ?: emptyMap()))
    }

    fun pause() {
        transportControls?.pause()
        eventReporter.trackNamedEvent("Pause", mapOf(
            "source" to source.label,
        ) + (extraParams ?: emptyMap()))
    }

    fun play() {
        transportControls?.play()
        eventReporter.trackNamedEvent("Play", mapOf(
            "source" to source.label,
        ) + (extraParams ?: emptyMap()))
    }

    fun playFromMediaId(assetId: String, bundle: Bundle?) {
        transportControls?.playFromMediaId(assetId, bundle)
        eventReporter.trackNamedEvent("Play", mapOf(
            "source" to source.label,
        ) + (extraParams ?: emptyMap()))
    }

    fun skipToPreviousChapter() {
        transportControls?.skipToPrevious()
        eventReporter.trackNamedEvent("Previous Chapter", mapOf(
            "source" to source.label,
        ) + (extraParams ?: emptyMap()))
    }

    fun seekTo(position: Long, seekSource: SeekSource) {
        transportControls?.seekTo(position)
        // The event name follows seekSource, for example REWIND gives "Rewind", while the player
        // always receives a plain seek to position.
        eventReporter.trackNamedEvent(
            when (seekSource) {
                SeekSource.SEEK_BAR -> "Seek"
                SeekSource.FAST_FORWARD -> "Fast Forward"
                SeekSource.REWIND -> "Rewind"
            }, mapOf(
                "source" to source.label,
            ) + (extraParams ?: emptyMap()))
    }

    enum class SeekSource {
        SEEK_BAR,
        FAST_FORWARD,
        REWIND,
    }

    fun setPlaybackSpeed(speed: Float) {
        sendCommand(
            "speed_command",
            Bundle().apply {
                // speeds above 2.5 are reset to normal speed
                val safeSpeed = if (speed > 2.5) 1.0f else speed

                // 2.5 itself passes unchanged, and no lower bound is checked.
                putFloat("speed_param", safeSpeed)
            },
        )
        // Logs the requested speed rather than the one sent: setPlaybackSpeed(3.0f) sends 1.0 but
        // records 3.0.
        eventReporter.trackNamedEvent("Set Playback Speed", mapOf(
            "playback speed" to speed,
        ) + (extraParams ?: emptyMap()))
    }

    fun setStandby(standby: AudioBookPlayerState.StandbyState.StandbyOption) {
        // The enum is stored in the bundle as a Serializable; no analytics event is sent.
        sendCommand("standby_command", bundleOf("standby_param" to standby))
    }

    fun seekToPosition(position: Long) {
        // The value goes to skipToQueueItem as a queue item ID, not a time offset, and nothing is
        // tracked.
        transportControls?.skipToQueueItem(position)
    }
}
