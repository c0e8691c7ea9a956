/*
 * Shows a bottom sheet for choosing audio book playback speed. The speed held in app state is
 * mapped into Props and rendered onto a slider and a text label. Releasing the slider sends the
 * chosen value to a media controller. The controller subscribes while the sheet is started and
 * disconnects when its view is destroyed.
 */
package com.garvira.android.ui

import android.content.ComponentName
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.view.View
import android.widget.TextView
import com.garvira.android.extensions.configurePeekHeight
import com.garvira.android.features.audiobook.AudioBookMediaController
import com.garvira.android.features.audiobook.AudioBookService
import com.garvira.android.flux.states.AppState
import com.google.android.material.slider.Slider
import java.text.DecimalFormat
import app.resources.ResourceIds
import app.resources.ViewIds

internal class PlaybackSpeedBottomSheet : BaseStateFragment<PlaybackSpeedBottomSheet.Props>(ResourceIds.playback_speed_bottom_sheet) {

    /**
     * Built lazily because requireContext() throws until the fragment is attached, so the first
     * use must come after attachment.
     */
    private val player: AudioBookMediaController by lazy { 
        AudioBookMediaController(
            requireContext(),
            ComponentName(requireContext(), AudioBookService::class.java),
            AudioBookMediaController.PlayerSource.FULL_PLAYER
        ) 
    }

    override fun mapStateToProps(state: AppState) = Props(state.audioBookPlayer.playbackSpeed)

    override fun render(props: Props, previousProps: Props?) {
        // Without a view there is no slider or label to update, so rendering is skipped.
        val root = view
            ?: return

        props.playbackSpeed?.let { playbackSpeed ->
            val slider = root.findViewById<Slider>(ViewIds.slider) ?: return@let
            // A speed outside the slider's bounds is left unapplied, so neither the slider nor the
            // label changes.
            if (playbackSpeed in slider.valueFrom..slider.valueTo) {
                slider.value = playbackSpeed
                // The label gets an "x" prefix and one decimal, so a speed of 1.0 reads "x1.0".
                root.findViewById<TextView>(ViewIds.speed_value)?.text =
                    "x${DecimalFormat(speedPattern).format(playbackSpeed)}"
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) = super.onCreateDialog(savedInstanceState).apply {
        configurePeekHeight()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.run {
            findViewById<Slider>(ViewIds.slider).run {
                addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                    override fun onStartTrackingTouch(slider: Slider) {}
                    // The speed is sent only when the touch ends, not on every drag step.
                    override fun onStopTrackingTouch(slider: Slider) {
                        player.setPlaybackSpeed(slider.value)
                    }
                })
                setLabelFormatter { DecimalFormat(speedPattern).format(it) }
            }

            findViewById<TextView>(ViewIds.min_speed).text = DecimalFormat(speedPattern).format(minAllowedSpeed)
            findViewById<TextView>(ViewIds.max_speed).text = DecimalFormat(speedPattern).format(maxAllowedSpeed)
        }
    }

    override fun onDestroyView() {
        // Disconnected here, so a view created later reuses the same lazily built controller.
        player.disconnect()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unsubscribe in onStop, using the same id and callback.
        player.subscribe(CONTENT_ID, browserCallback)
    }

    override fun onStop() {
        super.onStop()
        player.unsubscribe(CONTENT_ID, browserCallback)
    }

    /**
     * Loaded children are ignored; only subscription errors are acted on.
     */
    private val browserCallback = object : MediaBrowserCompat.SubscriptionCallback() {
        override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {}
        override fun onError(parentId: String, options: Bundle) {
            super.onError(parentId, options)
            eventReporter.logError("audio book play back speed bottom sheet subscription error")
        }
    }

    /**
     * A null speed makes render leave the views unchanged.
     */
    internal data class Props(val playbackSpeed: Float?)

    private companion object {
        /**
         * One decimal place, so 0.5 shows as "0.5" and 2 as "2.0".
         */
        const val speedPattern = "0.0"
        const val minAllowedSpeed = 0.5
        const val maxAllowedSpeed = 2L
        const val CONTENT_ID = "content_id"
    }
}
