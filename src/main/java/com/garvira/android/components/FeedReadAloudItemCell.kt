/*
 * Shows one read-aloud entry in a feed list as a store-backed Epoxy model: mapStateToProps builds
 * props from AppState, and render draws them onto the inner ReadAloudCell. bind wires three
 * things: an optional comment button, a cell tap that opens the read-aloud, and a lifecycle
 * observer that stops audio when the owner pauses. unbind removes that observer and clears
 * listeners and props before handing back to the superclass. The ReadAloudData passed in is both
 * the model's tag and the source of its id.
 */
package com.garvira.android.components

import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.features.readaloud.ReadAloudCell
import com.garvira.android.flux.states.AppState
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton

class FeedReadAloudItemCell {
    class EpoxyModel(owner: LifecycleOwner, private val data: ReadAloudData) : StoreEpoxyModel<ReadAloudCell.Props>(owner, ResourceIds.feedReadAloudItemCell) {
        /**
         * Kept so that unbind removes from the owner's lifecycle the same observer that bind
         * added. It is null while the model is unbound.
         */
        private var lifecycleObserver: LifecycleObserver? = null

        init {
            // Model id built from the cell name and its data
            id("FeedReadAloudItemCell", tag.toString())
        }

        override val tag: ReadAloudData
            get() = data

        override fun mapStateToProps(state: AppState): ReadAloudCell.Props {
            // Builds props for the stored readAloudId and readingContext. The two trailing
            // arguments are fixed to false for every feed cell.
            return ReadAloudCell.Props.create(state, tag.readAloudId, tag.readingContext, false, false)
        }

        override fun render(props: ReadAloudCell.Props, previousProps: ReadAloudCell.Props?, view: View) {
            view.findViewById<ReadAloudCell>(ViewIds.readAloudCell).bind(props)
        }

        override fun bind(view: View) {
            super.bind(view)

            // When showCommentButton is false the button is hidden, not left without a handler.
            // When shown, its click opens the read-aloud with openComments = true, unlike a tap on
            // the cell.
            val commentButton = view.findViewById<MaterialButton>(ViewIds.commentButton)
            commentButton.isVisible = tag.showCommentButton
            if (tag.showCommentButton) {
                view.findViewById<MaterialButton>(ViewIds.commentButton).setOnClickListener { onButtonClick(it) }
            }

            // Tapping the cell opens the read-aloud
            view.findViewById<ReadAloudCell>(ViewIds.readAloudCell).setOnClickListener { onCellClick(view) }

            // A new observer is made on each bind and kept in lifecycleObserver, so playback stops
            // when the owner pauses while this view is bound.
            object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                fun onPause() {
                    view.findViewById<ReadAloudCell>(ViewIds.readAloudCell).stopAudio()
                }
            }.also { lifecycleObserver = it }.also { owner.lifecycle.addObserver(it) }
        }

        override fun unbind(view: View) {
            // The observer is removed before the view is cleared, so a later pause no longer
            // reaches this view through this model.
            lifecycleObserver?.let { owner.lifecycle.removeObserver(it) }
            lifecycleObserver = null

            view.findViewById<ReadAloudCell>(ViewIds.readAloudCell).setOnClickListener(null)
            // Binding null props empties the cell before the view is handed on for reuse.
            view.findViewById<ReadAloudCell>(ViewIds.readAloudCell).bind(null)
            view.findViewById<MaterialButton>(ViewIds.commentButton).setOnClickListener(null)

            super.unbind(view)
        }

        private fun onButtonClick(view: View) {
            view.context.openReadAloud(tag.readAloudId, tag.readingContext, openComments = true)
        }

        private fun onCellClick(view: View) {
            view.context.openReadAloud(tag.readAloudId, tag.readingContext)
        }
    }
}
