package com.garvira.android.features.audiobook

import app.analytics.formMetadata
import app.auth.AppComponent
import q3.t1_2
import q3.u2_2

class AudioBookAnalyticsPlayer(
    player: u2_2,
) : t1_2(player),
    AppComponent {

    /**
     * Fixed to NOTIFICATION, so every event from this class is tagged "Notification".
     */
    private val source = AudioBookMediaController.PlayerSource.NOTIFICATION

    /**
     * Read from the store on each access, so events follow the current formId. If that form is not
     * in the store, only "source" is sent.
     */
    private val analyticsParams
        get() = store.state.forms.objects[store.state.audioBookPlayer.formId]?.let {
            formMetadata(it)
        }

    override fun h() {
        // Each override tracks its event before delegating to super, so the event is recorded even
        // if the call that follows throws.
        eventReporter.trackNamedEvent("Play", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        super.h()
    }

    override fun pause() {
        eventReporter.trackNamedEvent("Pause", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        super.pause()
    }

    override fun R() {
        eventReporter.trackNamedEvent("Next Chapter", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        super.R()
    }

    override fun x() {
        eventReporter.trackNamedEvent("Previous Chapter", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        super.x()
    }

    override fun S() {
        eventReporter.trackNamedEvent("Fast Forward", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        super.S()
    }

    override fun T() {
        eventReporter.trackNamedEvent("Rewind", mapOf(
            "source" to source.label,
        ) + (analyticsParams ?: emptyMap()))
        super.T()
    }
}
