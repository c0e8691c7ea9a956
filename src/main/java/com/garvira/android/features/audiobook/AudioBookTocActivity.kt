/*
 * Shows the chapters of the audiobook the player has loaded as an indented list, and seeks the
 * player to the chapter that is tapped. onCreate closes the screen at once unless the intent's
 * form id matches the player's form and that segmentation is in the store. It keeps only chapters
 * whose asset is in the spine, so every row maps to a spine index. The media controller made in
 * onCreate is disconnected and dropped in onDestroy.
 */
package com.garvira.android.features.audiobook

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import app.resources.StringIds
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.setFormId
import com.garvira.android.ui.base.BaseActivity

/**
 * The chapters of the audiobook playing: picking one plays it from its start (its spine item) and
 * returns to the player.
 */
class AudioBookTocActivity : BaseActivity() {

    private var mediaController: AudioBookMediaController? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a form id in the intent the screen closes before any state is read.
        val formId = intent.getFormId() ?: return finish()
        setTitle(StringIds.audiobookChapters)
        val player = store.state.audioBookPlayer
        val segmentation = store.state.segmentations.objects[player.segmentationId]
            ?.takeIf { player.formId == formId } ?: return finish()
        val chapters = segmentation.chapters.orEmpty().filter { it.assetId in segmentation.spine }
        val controller = AudioBookMediaController(
            this,
            ComponentName(this, AudioBookService::class.java),
            AudioBookMediaController.PlayerSource.AUDIO_TOC
        ).also { mediaController = it }

        setContentView(ListView(this).apply {
            // Sub-chapters are indented by their level.
            adapter = ArrayAdapter(
                this@AudioBookTocActivity,
                android.R.layout.simple_list_item_1,
                chapters.map { "    ".repeat(it.level) + it.title }
            )
            // The seek target is the chapter's position in the spine, not its row in the list:
            // with spine [a, b, c] and chapters [b, c], tapping row 0 seeks to index 1.
            setOnItemClickListener { _, _, position, _ ->
                val index = segmentation.spine.indexOf(chapters[position].assetId).toLong()
                // Leaving disconnects the controller, so it leaves only once the pick is sent.
                val pick = {
                    controller.seekToPosition(index)
                    finish()
                }
                // Until the controller reports a connection, the pick is queued in pendingActions
                // rather than run.
                if (controller.isConnected) pick() else controller.pendingActions.add(pick)
            }
        })
    }

    override fun onDestroy() {
        mediaController?.disconnect()
        mediaController = null
        super.onDestroy()
    }

    companion object {
        fun start(context: Context, formId: String) {
            context.startActivity(Intent(context, AudioBookTocActivity::class.java).apply { setFormId(formId) })
        }
    }
}
