/*
 * Floating toolbar for a text selection in the reader. It inflates a ConstraintLayout holding a
 * highlight-color bar, an actions bar, and top and bottom indicators, and reports each button tap
 * as a SelectionAction through onAction. Two ConstraintSets are built once in init, and changing
 * mode swaps between them to reverse the vertical order of the bars. Props.fromState derives
 * display flags from AppState, and bindProps uses them to show or hide bars and buttons. Touches
 * on a visible indicator are not consumed, so they reach whatever lies behind this view.
 */
package com.garvira.android.features.reader.views

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import com.garvira.android.R
import com.garvira.android.extensions.dpToPx
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderSelection
import com.garvira.android.models.Features
import com.garvira.android.models.Highlight
import com.garvira.android.models.Quote
import com.garvira.android.models.hasFeature
import com.google.android.material.button.MaterialButton

import kotlin.math.roundToInt

/**
 * The action bar that appears when the user selects text in the reader.
 * Shows highlight color buttons (for sentences), and action buttons:
 * reaction, annotate, define, translate, copy, share and audio annotation.
 */
class SelectionActionsView(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * There is one value per wired button. HIGHLIGHT_PINK is the button that bindProps activates
     * for Highlight.Color.RED.
     */
    enum class SelectionAction {
        ADD_REACTION,
        HIGHLIGHT_YELLOW, HIGHLIGHT_BLUE, HIGHLIGHT_PINK, HIGHLIGHT_GREEN,
        ANNOTATE,
        DEFINE, TRANSLATE, COPY, SHARE,
        AUDIO_ANNOTATE
    }

    /** DOWN shows the bottom indicator below the bars, UP the top indicator above them */
    enum class BarPosition { DOWN, UP }

    /**
     * The setter relays out only on a real change, so assigning the current value does nothing. A
     * property initializer does not run the setter, which is why init calls applyBarPosition
     * itself.
     */
    var mode: BarPosition = BarPosition.DOWN
        set(value) {
            if (field != value) {
                field = value
                applyBarPosition(value)
            }
        }

    /**
     * Both sets must be assigned before applyBarPosition first runs, since it reads them; init
     * builds them before its final call.
     */
    private val downConstraints: ConstraintSet
    private val upConstraints: ConstraintSet

    init {
        // This inflation must come first, because every findViewById in init and later methods
        // depends on the inflated children.
        inflate(context, R.layout.view_action_bar, this)

        // Set elevation on bars
        for (id in listOf(R.id.highlightBar, R.id.actionsBar)) {
            (findViewById<View>(id) as LinearLayout).apply {
                // The BOUNDS outline casts the elevation shadow from each bar's rectangular
                // bounds.
                elevation = context.resources.getDimension(R.dimen.bar_elevation)
                outlineProvider = ViewOutlineProvider.BOUNDS
            }
        }

        // Wire up button listeners
        val onClick = OnClickListener { v -> onButtonClicked(v) }

        // All eleven buttons share one listener, and onButtonClicked tells them apart by view
        // identity.
        findViewById<ImageButton>(R.id.addReactionButton).setOnClickListener(onClick)
        findViewById<ImageButton>(R.id.highlightYellowButton).setOnClickListener(onClick)
        findViewById<ImageButton>(R.id.highlightBlueButton).setOnClickListener(onClick)
        findViewById<ImageButton>(R.id.highlightPinkButton).setOnClickListener(onClick)
        findViewById<ImageButton>(R.id.highlightGreenButton).setOnClickListener(onClick)
        findViewById<ImageButton>(R.id.annotateButton).setOnClickListener(onClick)
        findViewById<MaterialButton>(R.id.defineButton).setOnClickListener(onClick)
        findViewById<MaterialButton>(R.id.translateButton).setOnClickListener(onClick)
        findViewById<MaterialButton>(R.id.copyButton).setOnClickListener(onClick)
        findViewById<MaterialButton>(R.id.shareButton).setOnClickListener(onClick)
        findViewById<ImageButton>(R.id.postAudioButton).setOnClickListener(onClick)

        // Actions bar on top, highlight colors below it, bottom indicator shown
        downConstraints = ConstraintSet().apply {
            // Cloning copies the constraints and visibilities declared in the layout, so anything
            // not overridden below keeps its XML value.
            clone(findViewById<ConstraintLayout>(R.id.barsContainer))
            setVisibility(R.id.topIndicator, View.GONE)
            constrainWidth(R.id.actionsBar, ConstraintSet.MATCH_CONSTRAINT)
            constrainHeight(R.id.actionsBar, ConstraintSet.WRAP_CONTENT)
            connect(R.id.actionsBar, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.actionsBar, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(R.id.actionsBar, ConstraintSet.TOP, R.id.topIndicator, ConstraintSet.BOTTOM)
            constrainDefaultWidth(R.id.actionsBar, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
            // Under MATCH_CONSTRAINT_SPREAD the actions bar fills the space between the parent
            // edges, but never narrower than this minimum.
            constrainMinWidth(R.id.actionsBar, resources.getDimensionPixelOffset(R.dimen.actions_bar_min_width))
            constrainWidth(R.id.highlightBar, ConstraintSet.WRAP_CONTENT)
            constrainHeight(R.id.highlightBar, ConstraintSet.WRAP_CONTENT)
            connect(R.id.highlightBar, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.highlightBar, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            // This leaves a 4dp gap between the stacked bars.
            connect(
                R.id.highlightBar, ConstraintSet.TOP, R.id.actionsBar, ConstraintSet.BOTTOM,
                context.dpToPx(4f).roundToInt()
            )
            // If the actions bar is GONE, the highlight bar uses a 0 top margin instead of 4dp, so
            // no stray gap is left.
            setGoneMargin(R.id.highlightBar, ConstraintSet.TOP, 0)
            connect(R.id.highlightBar, ConstraintSet.BOTTOM, R.id.bottomIndicator, ConstraintSet.TOP)
            setVisibility(R.id.bottomIndicator, View.VISIBLE)
        }

        // Top indicator shown, highlight colors on top, actions bar below them
        upConstraints = ConstraintSet().apply {
            // This mirrors downConstraints with the bars swapped, the top indicator visible and
            // the bottom one hidden.
            clone(findViewById<ConstraintLayout>(R.id.barsContainer))
            setVisibility(R.id.topIndicator, View.VISIBLE)
            constrainWidth(R.id.highlightBar, ConstraintSet.WRAP_CONTENT)
            constrainHeight(R.id.highlightBar, ConstraintSet.WRAP_CONTENT)
            connect(R.id.highlightBar, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.highlightBar, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(R.id.highlightBar, ConstraintSet.TOP, R.id.topIndicator, ConstraintSet.BOTTOM)
            constrainWidth(R.id.actionsBar, ConstraintSet.MATCH_CONSTRAINT)
            constrainHeight(R.id.actionsBar, ConstraintSet.WRAP_CONTENT)
            connect(R.id.actionsBar, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            connect(R.id.actionsBar, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            connect(
                R.id.actionsBar, ConstraintSet.TOP, R.id.highlightBar, ConstraintSet.BOTTOM,
                context.dpToPx(4f).roundToInt()
            )
            // If the highlight bar is GONE, which bindProps does for non-sentence selections, the
            // actions bar uses a 0 top margin instead of 4dp.
            setGoneMargin(R.id.actionsBar, ConstraintSet.TOP, 0)
            connect(R.id.actionsBar, ConstraintSet.BOTTOM, R.id.bottomIndicator, ConstraintSet.TOP)
            constrainDefaultWidth(R.id.actionsBar, ConstraintSet.MATCH_CONSTRAINT_SPREAD)
            constrainMinWidth(R.id.actionsBar, resources.getDimensionPixelOffset(R.dimen.actions_bar_min_width))
            setVisibility(R.id.bottomIndicator, View.GONE)
        }

        applyBarPosition(mode)
    }

    /**
     * While this is null, taps are ignored.
     */
    var onAction: ((SelectionAction) -> Unit)? = null

    private fun onButtonClicked(view: View) {
        // Each branch looks up the child again and compares it with the tapped view; a view
        // matching no branch returns early without calling onAction.
        val action = when (view) {
            findViewById<View>(R.id.addReactionButton) -> SelectionAction.ADD_REACTION
            findViewById<View>(R.id.highlightYellowButton) -> SelectionAction.HIGHLIGHT_YELLOW
            findViewById<View>(R.id.highlightBlueButton) -> SelectionAction.HIGHLIGHT_BLUE
            findViewById<View>(R.id.highlightPinkButton) -> SelectionAction.HIGHLIGHT_PINK
            findViewById<View>(R.id.highlightGreenButton) -> SelectionAction.HIGHLIGHT_GREEN
            findViewById<View>(R.id.annotateButton) -> SelectionAction.ANNOTATE
            findViewById<View>(R.id.defineButton) -> SelectionAction.DEFINE
            findViewById<View>(R.id.translateButton) -> SelectionAction.TRANSLATE
            findViewById<View>(R.id.copyButton) -> SelectionAction.COPY
            findViewById<View>(R.id.shareButton) -> SelectionAction.SHARE
            findViewById<View>(R.id.postAudioButton) -> SelectionAction.AUDIO_ANNOTATE
            else -> return
        }

        onAction?.invoke(action)
    }

    private fun applyBarPosition(position: BarPosition) {
        // applyTo also writes the visibilities captured when the set was cloned, which would undo
        // what bindProps chose. The bars' visibilities are therefore saved here and restored after
        // the swap.
        val currentHighlightVisibility = (findViewById<View>(R.id.highlightBar) as LinearLayout).visibility
        val currentActionVisibility = (findViewById<View>(R.id.actionsBar) as LinearLayout).visibility

        val constraintSet = when (position) {
            BarPosition.DOWN -> downConstraints
            BarPosition.UP -> upConstraints
        }
        constraintSet.applyTo(findViewById<ConstraintLayout>(R.id.barsContainer))

        (findViewById<View>(R.id.highlightBar) as LinearLayout).visibility = currentHighlightVisibility
        (findViewById<View>(R.id.actionsBar) as LinearLayout).visibility = currentActionVisibility
    }

    /**
     * On a null or transient selection the method returns at once, leaving the buttons as the
     * previous call set them.
     */
    fun bindProps(props: Props) {
        // Nothing to update for an empty or transient selection
        val selection = props.selection
        if (selection == null || selection.isTransient) return

        // Set active highlight color button
        if (selection is ReaderSelection.Sentence) {
            // Show highlight buttons for sentences
            findViewById<ImageButton>(R.id.highlightYellowButton).isActivated = (props.highlightColor == Highlight.Color.YELLOW)
            findViewById<ImageButton>(R.id.highlightBlueButton).isActivated = (props.highlightColor == Highlight.Color.BLUE)
            // The pink button stands for RED, so a quote whose color is RED activates pink.
            findViewById<ImageButton>(R.id.highlightPinkButton).isActivated = (props.highlightColor == Highlight.Color.RED)
            findViewById<ImageButton>(R.id.highlightGreenButton).isActivated = (props.highlightColor == Highlight.Color.GREEN)
            (findViewById<View>(R.id.highlightBar) as LinearLayout).visibility = View.VISIBLE
        } else {
            (findViewById<View>(R.id.highlightBar) as LinearLayout).visibility = View.GONE
        }

        // Visibility of action buttons
        findViewById<MaterialButton>(R.id.shareButton).visibility =
            if (selection is ReaderSelection.Sentence) View.VISIBLE else View.GONE

        // Define, translate and copy are reset to GONE first and reshown only for non-blank text.
        // For example, text "  " leaves all three hidden, whatever canDefine or canCopy say.
        findViewById<MaterialButton>(R.id.defineButton).visibility = View.GONE
        findViewById<MaterialButton>(R.id.translateButton).visibility = View.GONE
        findViewById<MaterialButton>(R.id.copyButton).visibility = View.GONE

        val text = props.selectedText
        // fromState already turns blank text into null, but this check also covers Props built by
        // other means.
        if (text != null && !text.isBlank()) {
            findViewById<MaterialButton>(R.id.defineButton).visibility =
                if (props.canDefine) View.VISIBLE else View.GONE
            // Unlike define and copy, translate has no flag of its own and shows for any non-blank
            // text.
            findViewById<MaterialButton>(R.id.translateButton).visibility = View.VISIBLE
            findViewById<MaterialButton>(R.id.copyButton).visibility =
                if (props.canCopy) View.VISIBLE else View.GONE
        }

        // Audio visibility
        findViewById<View>(R.id.postAudioButtonSeparator).visibility = if (props.canAudio) View.VISIBLE else View.GONE
        // The separator and the audio button share the canAudio flag, so the separator never shows
        // without the button.
        findViewById<ImageButton>(R.id.postAudioButton).visibility = if (props.canAudio) View.VISIBLE else View.GONE
    }

    /**
     * Returning false leaves a touch unconsumed. A touch is passed on when it lands at or above
     * the visible top indicator's bottom edge, or at or below the visible bottom indicator's top
     * edge. For example, if the bottom indicator's top is 120 and event.y is 130, pass is true and
     * the method returns false.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Let touches on the visible indicators pass through
        val pass =
            (findViewById<ImageView>(R.id.topIndicator).visibility == View.VISIBLE &&
                event.y <= findViewById<ImageView>(R.id.topIndicator).bottom) ||
            (findViewById<ImageView>(R.id.bottomIndicator).visibility == View.VISIBLE &&
                event.y >= findViewById<ImageView>(R.id.bottomIndicator).top)
        return !pass
    }

    /**
     * These are the display flags bindProps reads. fromState derives every flag except selection
     * from the selected text, the user's features and the course.
     */
    data class Props(
        val selection: ReaderSelection?,
        val selectedText: String?,
        val highlightColor: Highlight.Color?,
        val canDefine: Boolean,
        val canCopy: Boolean,
        val canAudio: Boolean
    ) {
        companion object {
            /**
             * The pattern matches text with three or more segments that each end in whitespace.
             * "one two three" has only two gaps and stays definable, while "one two three four"
             * has three and does not.
             */
            private val MULTI_WORD_PATTERN = Regex("([^\\s]*\\s+){3,}.*")

            fun fromState(state: AppState): Props {
                // Blank text becomes null, so canDefine and canCopy are false and bindProps hides
                // the text-based buttons.
                val selectedText = if (state.reader.selectedText.isNullOrBlank()) null
                                   else state.reader.selectedText
                val selection = state.reader.selection
                // A selectedQuoteRef with no entry in quotesByRef yields null, and so a null
                // highlightColor, which activates none of the color buttons.
                val highlightedQuote: Quote? = state.quotes.ns(state.reader.readingContext)
                    .quotesByRef[state.reader.selectedQuoteRef]

                // canCopy allows up to 1000 characters, so 1000 passes and 1001 does not. canAudio
                // requires the RECORD_AUDIO feature, and audioDeactivated != true means a missing
                // context, course or school still allows audio.
                return Props(
                    selection = selection,
                    selectedText = selectedText,
                    highlightColor = highlightedQuote?.me?.color,
                    canDefine = selectedText != null && !MULTI_WORD_PATTERN.matches(selectedText),
                    canCopy = selectedText != null && selectedText.length <= 1000,
                    canAudio = state.currentUser.hasFeature(Features.RECORD_AUDIO) &&
                               state.courses.courses[state.reader.readingContext?.courseId]
                                   ?.school?.audioDeactivated != true
                )
            }
        }
    }
}
