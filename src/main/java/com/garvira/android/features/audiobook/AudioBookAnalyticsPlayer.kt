/*
 * Reports each playback control pressed in the media notification as a named analytics event, then
 * lets the default dispatcher carry it out on the player. Every override builds the same payload:
 * the NOTIFICATION source label merged with metadata for the form selected in the audiobook player
 * state. It then delegates to the superclass with the same arguments, so playback behaves as it
 * would without tracking.
 */
package com.garvira.android.features.audiobook

import app.analytics.formMetadata
import app.auth.AppComponent
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.Player

/**
 * The notification's controls reach the player through this dispatcher (ExoPlayer 2.14's way of
 * intercepting them), which reports each one; fast forward and rewind move 30 s.
 */
class AudioBookAnalyticsPlayer :
    DefaultControlDispatcher(30_000L, 30_000L),
    AppComponent {

    private val source = AudioBookMediaController.PlayerSource.NOTIFICATION

    /**
     * Recomputed from the shared state on every access, so each event carries the form selected at
     * the moment of the tap. When formId has no entry in the forms map this is null, and the event
     * carries only the source label.
     */
    private val analyticsParams
        get() = store.state.forms.objects[store.state.audioBookPlayer.formId]?.let {
            formMetadata(it)
        }

    override fun dispatchSetPlayWhenReady(player: Player, playWhenReady: Boolean): Boolean {
        // A false playWhenReady is a pause; it is routed through pause so that it is reported as
        // "Pause" rather than "Play".
        if (!playWhenReady) return pause(player)
        // In Kotlin's map plus, the right-hand map wins on duplicate keys, so a "source" key in
        // the form metadata would replace the notification label.
        eventReporter.trackNamedEvent("Play", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        return super.dispatchSetPlayWhenReady(player, true)
    }

    private fun pause(player: Player): Boolean {
        eventReporter.trackNamedEvent("Pause", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        return super.dispatchSetPlayWhenReady(player, false)
    }

    override fun dispatchNext(player: Player): Boolean {
        eventReporter.trackNamedEvent("Next Chapter", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        return super.dispatchNext(player)
    }

    override fun dispatchPrevious(player: Player): Boolean {
        eventReporter.trackNamedEvent("Previous Chapter", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        return super.dispatchPrevious(player)
    }

    override fun dispatchFastForward(player: Player): Boolean {
        eventReporter.trackNamedEvent("Fast Forward", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        return super.dispatchFastForward(player)
    }

    override fun dispatchRewind(player: Player): Boolean {
        eventReporter.trackNamedEvent("Rewind", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        return super.dispatchRewind(player)
    }
}
