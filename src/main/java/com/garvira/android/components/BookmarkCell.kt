/*
 * Renders one bookmark row in an Epoxy list, with its props rebuilt from the store through
 * Props.create each time state is mapped. render fills in a position label, a title, an
 * elapsed-time label and either card or list styling. A tap goes one of two ways: audio quotes
 * open the audiobook player, and text quotes either set the reader position and close the table of
 * contents or start the reader. The delete icon queues an offline batch delete, and every listener
 * is cleared when the quote is not in state.
 */
package com.garvira.android.components

import app.analytics.formMetadata
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import app.R
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.features.audiobook.AudioBookActivity
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.features.reader.activities.ReaderTocActivity
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.BookmarksRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.Segmentation
import com.garvira.android.ui.base.StoreEpoxyModel

class BookmarkCell(
    owner: LifecycleOwner,
    private val data: BookmarkItem
) : StoreEpoxyModel<Props>(owner, R.layout.item_bookmark) {

    init {
        // Epoxy identifies the model by this prefix plus the item's string form, so items with the
        // same toString share an id.
        id("BookmarkCell", tag.toString())
    }

    override val tag: BookmarkItem
        get() = data

    override fun mapStateToProps(state: AppState): Props =
        Props.create(state, tag)

    override fun render(props: Props, previous: Props?, view: View): Unit = view.run {
        val quote = props.quote
        if (quote != null) {
            findViewById<TextView>(R.id.bookmark_position).text = when {
                quote.audio != null -> {
                    // The label uses the midpoint of the audio range. For example, start 100 and
                    // end 300 give 200.
                    val positionMillis = (quote.audio.end + quote.audio.start) / 2
                    resources.getString(R.string.audio_time_hh_mm_ss, DateUtils.formatElapsedTime(positionMillis.toLong()))
                }
                else -> {
                    // Text quotes show a page number derived from the sentence id alone, not from
                    // any layout.
                    val pageNumber = Segmentation.pseudoPageNumberForSentenceId(quote.sentenceId)
                    String.format(context.getString(R.string.reader_page_number_format), pageNumber)
                }
            }
            // The listener captures the quote and props of this render, so it acts on the data
            // shown at bind time.
            setOnClickListener {
                val activity = view.context.findAppCompatActivity()
                if (quote.audio != null) {
                    // Audio bookmarks open the player at the quote's sentence and audio start.
                    // Nothing happens if the form is not loaded.
                    props.form?.let {
                        AudioBookActivity.launch(
                            view.context, it, quote.sentenceId,
                            quote.audio.start, null, AudioBookActivity.Source.BOOKMARK
                        )
                    }
                } else {
                    val position = ReaderPosition.Sentence(quote.sentenceId, ReaderPosition.Source.Navigation)
                    // Both branches report a "Use Bookmark" event, and they differ only in its
                    // source value.
                    when (activity) {
                        is ReaderTocActivity -> {
                            // Form metadata is merged in only when the form is loaded. Otherwise
                            // the event carries just the source.
                            val properties =
                                mutableMapOf<String, Any>("source" to "Reader")
                                    .apply { props.form?.let { formMetadata(it) }?.let { putAll(it) } }
                            eventReporter.trackNamedEvent("Use Bookmark", properties)

                            // The new position goes into the store before the table-of-contents
                            // screen finishes.
                            store.dispatch(ReaderActions.SetCurrentPosition(position))
                            activity.finish()
                        }
                        else -> {
                            val properties =
                                mutableMapOf<String, Any>("source" to "User Profile")
                                    .apply { props.form?.let { formMetadata(it) }?.let { putAll(it) } }
                            eventReporter.trackNamedEvent("Use Bookmark", properties)

                            // No reader starts if the quote has no form id. Here `it` is the View
                            // passed to the click listener.
                            quote.formId?.let { formId ->
                                ReaderActivity.start(it.context, formId, position)
                            }
                        }
                    }
                }
            }
            findViewById<ImageView>(R.id.bookmark_action).setOnClickListener {
                // listOfNotNull gives an empty id list when the quote has no id. The request goes
                // into the offline queue rather than being sent directly.
                store.dispatch(OfflineActions.Enqueue(BookmarksRequests.BatchDelete.Params(listOfNotNull(quote.id), quote.formId, null)))
            }
        } else {
            // The text and both listeners are cleared so that a recycled view shows nothing stale
            // and ignores taps.
            findViewById<TextView>(R.id.bookmark_position).text = ""
            setOnClickListener(null)
            findViewById<ImageView>(R.id.bookmark_action).setOnClickListener(null)
        }

        // Audio bookmarks show the chapter number first; others fall back to the asset title, then the quote text
        findViewById<TextView>(R.id.bookmark_title).text = when {
            props.quote?.audio != null -> {
                // spineIndex is zero-based, so the label adds one: index 0 shows chapter 1.
                props.quote.asset?.spineIndex?.toInt()
                    ?.let { resources.getString(R.string.audiobook_toc_chapter, it + 1) }
                    ?: props.quote.asset?.title
                    ?: props.quote.text
            }
            else -> {
                // A missing quote gives an empty title.
                props.quote?.asset?.title
                    ?: props.quote?.text
                    ?: ""
            }
        }

        // The date comes from the bookmark itself, not the quote, so this label is set even when
        // the quote is missing.
        val date = data.bookmark.created
        findViewById<TextView>(R.id.bookmark_ago).text = date.elapsedTimeString

        // Each branch sets all three of margin, padding and separator, so a recycled view never
        // keeps the other style.
        if (data.displayAsCard) {
            findViewById<View>(R.id.bookmark_top_margin).visibility = View.VISIBLE
            val padding = resources.getDimension(R.dimen.side_margin).toInt()
            findViewById<ConstraintLayout>(R.id.bookmark_root).setPadding(padding, 0, padding, padding)
            findViewById<View>(R.id.separator).visibility = View.GONE
        } else {
            findViewById<View>(R.id.bookmark_top_margin).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.bookmark_root).setPadding(0, 0, 0, 0)
            findViewById<View>(R.id.separator).visibility = View.VISIBLE
        }
    }
}
