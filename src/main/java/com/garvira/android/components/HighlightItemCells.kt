/*
 * Builds feed rows for a highlighted quote: the quote text tinted in the highlight's colour, a
 * reading-progress bar, a page number, reactions and up to three annotation summaries. Each
 * HighlightItemCell maps store state to Props through Props.create and hands all view work to one
 * HighlightItemBinder shared by every cell. The binder keeps no per-row state, so everything it
 * needs is passed in with each call. Calls follow the base model's order: attach on bind sets the
 * card click and reactions, render updates content from the new and previous Props, and detach on
 * unbind clears the row.
 */
package com.garvira.android.components

import android.content.Context
import android.text.SpannableString
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import com.garvira.android.R
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openQuote
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Annotation
import com.garvira.android.models.Highlight
import com.garvira.android.models.Quote
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.Segmentation
import com.garvira.android.models.getFeedHighlightBackgroundColorId
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.LineHighlightSpan
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton
import kotlin.math.roundToInt

object HighlightItemCells {

    fun binder() = binder
    /**
     * One instance serves all cells and also supplies the store used for annotation deletes, so
     * any field added to it would be shared by every row.
     */
    private val binder = HighlightItemBinder()

    data class HighlightItemData(
        val highlight: Highlight,
        val readingContext: ReadingContext?
    )

    data class Props(
        val quote: Quote? = null,
        val annotations: List<Annotation>? = null,
        val annotationsCount: Int? = null
    ) {

        companion object {
            /**
             * Returns empty Props when the quote is not in the store under this reading context,
             * which render treats as a row with nothing to show.
             */
            fun create(state: AppState, data: HighlightItemData): Props {
                val quote = state.quotes
                    .ns(data.readingContext).quotesById[data.highlight.quoteId]

                if (quote == null) {
                    return Props()
                }
                // Only the first three annotation ids are looked up, and ids missing from the
                // store are skipped, while the count covers every id. With five ids, of which two
                // of the first three are loaded, annotations has two entries and annotationsCount
                // is 5. A null id list leaves both null.
                var annotations: MutableList<Annotation>? = null
                data.highlight.annotationsIds?.let { annotationsIds ->
                    annotations = mutableListOf()
                    annotationsIds.take(3).forEach {
                        state.annotations.annotations[it]?.let {
                            annotations?.add(it)
                        }
                    }
                }
                return Props(
                    quote = quote,
                    annotations = annotations,
                    annotationsCount = data.highlight.annotationsIds?.size
                )
            }
        }
    }


    class HighlightItemCell(owner: LifecycleOwner, private val data: HighlightItemData) : StoreEpoxyModel<Props>(owner, R.layout.cell_highlight_item) {
        init {
            // HighlightItemData is a data class, so this id comes from the highlight and reading-context
            // values.
            id("HighlightItemCell", tag.toString())
        }

        override fun bind(view: View) {
            super.bind(view)
            // Reactions come from the cell's own highlight data, not from Props, so they are set
            // only here at bind and are not redrawn when the store changes.
            HighlightItemBinder.attach(binder, view, tag)
        }

        override fun unbind(view: View) {
            HighlightItemBinder.detach(binder, view)
            super.unbind(view)
        }

        override val tag: HighlightItemData
            get() = data

        override fun mapStateToProps(state: AppState): Props {
            return Props.create(state, tag)
        }

        override fun render(props: Props, previousProps: Props?, view: View) {
            HighlightItemBinder.render(binder, view, tag, props, previousProps, owner)
        }

    }

    /**
     * The store used to dispatch annotation deletes comes from AppComponent, since this class
     * declares none itself.
     */
    class HighlightItemBinder : AppComponent {

        // Lets the cells reach the binder's private methods
        companion object {
            fun attach(binder: HighlightItemBinder,
                       view: View,
                       data: HighlightItemData) {
                binder.bindCard(view, data)
            }

            fun render(binder: HighlightItemBinder,
                       view: View,
                       data: HighlightItemData,
                       props: Props,
                       previousProps: Props?,
                       owner: LifecycleOwner) {
                binder.updateContent(view, data, props, previousProps, owner)
            }

            fun detach(binder: HighlightItemBinder,
                       view: View) {
                binder.clearContent(view)
            }
        }

        /**
         * Wraps the whole quote text in one LineHighlightSpan in the highlight's feed colour. It
         * falls back to the default highlight colour when the highlight has no colour or the
         * lookup gives null. A quote with no text gives an empty string.
         */
        private fun buildQuoteText(quote: Quote, itemQuote: Highlight, context: Context): CharSequence {
            val text = quote.text ?: return ""
            val colorId = itemQuote.color?.let {
                    getFeedHighlightBackgroundColorId(it)
                }
                ?: R.color.highlight_default
            val highlightSpan = LineHighlightSpan(ContextCompat.getColor(context, colorId))

            val sentenceWithSpan = SpannableString(text)
            sentenceWithSpan.setSpan(
                highlightSpan, 0, sentenceWithSpan.length, 0
            )
            return sentenceWithSpan
        }

        private fun bindCard(view: View,
                             data: HighlightItemData) {
            view.findViewById<ConstraintLayout>(R.id.highlight_card).setOnClickListener {
                view.context.openQuote(
                    QuoteFragment.Origin.Feed,
                    data.highlight.quoteId,
                    readingContext = data.readingContext
                )
            }
            // Reactions are joined with no separator; a null list hides the view, while an empty
            // list shows it with empty text.
            data.highlight.reactions?.let { reactions ->
                view.findViewById<GarviraTextView>(R.id.reactions).visibility = View.VISIBLE
                view.findViewById<GarviraTextView>(R.id.reactions).text = reactions.joinToString("")
            } ?: run {
                view.findViewById<GarviraTextView>(R.id.reactions).visibility = View.GONE
            }
        }

        private fun updateContent(view: View,
                                  data: HighlightItemData,
                                  props: Props,
                                  previousProps: Props?,
                                  owner: LifecycleOwner) {
            // With no quote, the row is cleared only if it showed one before. Clearing also
            // removes the card click and hides the reactions set at bind, and they stay that way
            // until the next bind.
            val quote = props.quote ?: run {
                if (previousProps?.quote != null) {
                    clearContent(view)
                }
                return
            }
            // The tinted text is rebuilt only when the quote differs by equals from the previous
            // one.
            if (quote != previousProps?.quote) {
                view.findViewById<TextView>(R.id.quote_text).text = buildQuoteText(quote, data.highlight, view.context)
            }
            // Position is scaled by 100 and rounded, so 0.374 gives progress 37; a null position
            // hides the bar.
            quote.position?.toFloat()?.let { progress ->
                view.findViewById<ProgressBar>(R.id.quote_progress).progress = (progress * 100).roundToInt()
                view.findViewById<ProgressBar>(R.id.quote_progress).visibility = View.VISIBLE
            } ?: run { view.findViewById<ProgressBar>(R.id.quote_progress).visibility = View.GONE }
            // The page number is formatted again unless the previous quote had the same sentence
            // id, so the first render, with no previous Props, always sets it.
            if (!(previousProps?.quote?.let { quote.sentenceId == it.sentenceId } ?: false)) {
                view.findViewById<TextView>(R.id.page_number).text = String.format(
                    getAppContext().getString(R.string.reader_page_number_format),
                    Segmentation.pseudoPageNumberForSentenceId(quote.sentenceId)
                )
            }
            // The annotation list is rebuilt only when it differs from the previous one, and each
            // old AnnotationView is unbound before the views are removed.
            props.annotations?.let { annotations ->
                if (props.annotations != previousProps?.annotations) {
                    view.findViewById<LinearLayout>(R.id.annotations).children.filterIsInstance<AnnotationView>().forEach { it.unbind() }
                    view.findViewById<LinearLayout>(R.id.annotations).removeAllViews()
                    annotations.forEachIndexed { i, annotation ->
                        val annotationView = AnnotationView(view.context)
                        val annotationData = AnnotationView.AnnotationData(
                            annotation.id,
                            null,
                            displayMode = AnnotationView.DisplayMode.SUMMARY
                        )
                        // The delete is dispatched through the shared binder's store with the
                        // annotation's own quote id and the row's reading context. sessionId is
                        // read from the data object when the delete runs, not when the lambda is
                        // created.
                        annotationData.onDelete = {
                            binder.store.dispatch(
                                AnnotationsRequests.DeleteAnnotation(
                                    annotation.quoteId,
                                    data.readingContext,
                                    annotation.id,
                                    annotationData.sessionId
                                )
                            )
                        }
                        // Reply opens the highlight's quote with the row's reading context, as the
                        // card click does.
                        annotationData.onReply = {
                            view.context.openQuote(
                                QuoteFragment.Origin.Feed,
                                quoteId = data.highlight.quoteId,
                                readingContext = data.readingContext
                            )
                        }
                        annotationView.bind(owner, annotationData)
                        view.findViewById<LinearLayout>(R.id.annotations).addView(annotationView, i)
                    }
                    // The more button shows only when the highlight has over three annotation ids:
                    // a count of 4 shows it, while 3 or a null count hides it.
                    view.findViewById<MaterialButton>(R.id.more_annotations_button).visibility = if ((props.annotationsCount
                            ?: 0) > 3
                    ) View.VISIBLE else View.GONE
                    view.findViewById<MaterialButton>(R.id.more_annotations_button).setOnClickListener {
                        // Unlike the card click and reply, this opens the quote without a reading
                        // context.
                        view.context.openQuote(QuoteFragment.Origin.Feed, quote.id, readingContext = null)
                    }
                    view.findViewById<LinearLayout>(R.id.annotations).visibility = View.VISIBLE
                }
            } ?: run {
                // With no annotations, the container is torn down once; if it is already gone,
                // nothing is done.
                if (view.findViewById<LinearLayout>(R.id.annotations).visibility != View.GONE) {
                    view.findViewById<LinearLayout>(R.id.annotations).children.filterIsInstance<AnnotationView>().forEach { it.unbind() }
                    view.findViewById<LinearLayout>(R.id.annotations).removeAllViews()
                    view.findViewById<LinearLayout>(R.id.annotations).visibility = View.GONE
                    view.findViewById<MaterialButton>(R.id.more_annotations_button).visibility = View.GONE
                }
            }
        }

        /**
         * Undoes bindCard and the annotation work: annotation views are unbound before removal,
         * and the buttons and optional sections are hidden. The quote text and page number are
         * left as they are.
         */
        private fun clearContent(view: View) {
            view.findViewById<ConstraintLayout>(R.id.highlight_card).setOnClickListener(null)
            view.findViewById<ProgressBar>(R.id.quote_progress).visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.annotations)
                .children
                .filterIsInstance<AnnotationView>()
                .forEach {
                    it.unbind()
                }
            view.findViewById<LinearLayout>(R.id.annotations).removeAllViews()
            view.findViewById<LinearLayout>(R.id.annotations).visibility = View.GONE
            view.findViewById<GarviraTextView>(R.id.reactions).visibility = View.GONE
            view.findViewById<MaterialButton>(R.id.more_annotations_button).setOnClickListener(null)
            view.findViewById<MaterialButton>(R.id.more_annotations_button).visibility = View.GONE
        }
    }
}
