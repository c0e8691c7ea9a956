package com.garvira.android.features.audiobook

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import app.analytics.formMetadata
import app.auth.AppComponent
import app.resources.ViewIds
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.setFormId
import com.garvira.android.flux.actions.AudioBookPlayerActions
import com.garvira.android.models.Form
import com.garvira.android.ui.base.BaseActivity

/**
 * Hosts the audiobook player (AudioBookPlayerFragment) on a form: opening it opens the player on
 * the form, at an audio bookmark's sentence and position when it was launched from one, and then
 * plays at once.
 */
class AudioBookActivity : BaseActivity() {

    /** Where the player was opened from, as analytics reports it. */
    enum class Source(val label: String) {
        BOOKMARK("Bookmark"),
        BOOK_PAGE("Book Page"),
    }

    /** BOOK_PAGE opens the book's page under the player, so leaving the player lands on it. */
    enum class Mode {
        PLAYER,
        BOOK_PAGE,
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val formId = intent.getFormId() ?: return finish()
        val container = FrameLayout(this).also {
            it.id = ViewIds.fragmentContainer
            setContentView(it)
        }
        if (savedInstanceState == null) {
            val startSentenceId = intent.getIntExtra(EXTRA_SENTENCE_ID, -1).takeIf { it >= 0 }
            val startPosition = intent.getFloatExtra(EXTRA_POSITION, -1f).takeIf { it >= 0f }
            store.dispatch(AudioBookPlayerActions.Open(formId, startSentenceId, startPosition))
            supportFragmentManager.beginTransaction()
                .replace(container.id, AudioBookPlayerFragment().apply {
                    arguments = Bundle().apply { putAutoPlay(startPosition != null) }
                })
                .commit()
        }
    }

    companion object {
        private const val EXTRA_SENTENCE_ID = "start_sentence_id"
        private const val EXTRA_POSITION = "start_position"

        /** Opens the player on [form], from [startPosition] seconds at sentence [startSentenceId] when given. */
        fun launch(
            context: Context,
            form: Form,
            startSentenceId: Int?,
            startPosition: Float?,
            mode: Mode?,
            source: Source,
        ) {
            if (mode == Mode.BOOK_PAGE) context.openBook(form.id)
            val analytics = object : AppComponent {}.eventReporter
            analytics.trackNamedEvent(
                "Open Audio Book Player",
                mapOf("source" to source.label) + formMetadata(form)
            )
            context.startActivity(
                Intent(context, AudioBookActivity::class.java).apply {
                    setFormId(form.id)
                    startSentenceId?.let { putExtra(EXTRA_SENTENCE_ID, it) }
                    startPosition?.let { putExtra(EXTRA_POSITION, it) }
                }
            )
        }

        fun open(context: Context, form: Form, mode: Mode = Mode.PLAYER) =
            launch(context, form, null, null, mode, Source.BOOK_PAGE)
    }
}
