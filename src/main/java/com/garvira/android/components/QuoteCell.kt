/*
 * Binds one reading activity about a quote to a store-connected Epoxy cell. mapStateToProps builds
 * QuoteCellProps from AppState and the tag, and render then fills the cell_quote layout, choosing
 * its sections by the activity's readingActivitySource (Course, User or Form). Annotation and
 * read-aloud rows are rebuilt only when their prop lists differ from oldProps. Stats, highlight
 * rows and course/group avatars are cleared and rebuilt whenever their bind method runs, and
 * reactions are rebound on every such call. unbind releases child bindings and pending avatar
 * loads before handing off to the base class.
 */
package com.garvira.android.components

import android.content.Context
import android.text.SpannableString
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.R
import com.garvira.android.extensions.dpToPx
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.openQuote
import com.garvira.android.extensions.openReadAloud
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.readaloud.ReadAloudRow
import com.garvira.android.features.readaloud.ReadAloudCell
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Highlight
import com.garvira.android.models.Quote
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.ReadingHighlight
import com.garvira.android.models.Segmentation
import com.garvira.android.models.getFeedHighlightBackgroundColorId
import com.garvira.android.models.hasNoFilter
import com.garvira.android.models.noAnnotationFilterAreSelected
import com.garvira.android.ui.LineHighlightSpan
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.createHighlightDrawable
import com.google.android.material.button.MaterialButton
import app.auth.AppConfig
import app.auth.AppDependencies
import app.auth.RichTextSpanProvider
import de.hdodenhof.circleimageview.CircleImageView
import app.formatting.parseRichText
import images.ImageUrls
import kotlin.math.roundToInt

/**
 * Epoxy model for one quote activity; owner is passed to child views (book cell, annotations,
 * reactions) when they bind, and data is kept as tag.
 */
class QuoteCell(owner: LifecycleOwner, data: ReadingActivityWithParams) :
    StoreEpoxyModel<QuoteCellProps>(owner, R.layout.cell_quote) {

    /**
     * Read by mapStateToProps and by most bind methods for readingActivityParams, which supplies
     * the activity source and the filter state.
     */
    override val tag: ReadingActivityWithParams = data

    init {
        // The id combines quoteId with lastChange as text, so the same quote with a newer
        // lastChange gets a distinct model id.
        id(data.readingActivity.quoteId, data.readingActivity.lastChange.toString())
    }

    /**
     * Appends a circular avatar to linearLayout, with a tooltip showing name, and loads the image
     * into it through the user session's loader.
     */
    private fun addAvatarView(
        linearLayout: LinearLayout,
        name: CharSequence,
        imageUrl: String,
    ) {
        val avatarView = CircleImageView(linearLayout.context)
        TooltipCompat.setTooltipText(avatarView, name)
        linearLayout.addView(avatarView)
        // The pixel size comes from a dimension resource and is also used to resize the requested
        // URL, so the fetched image matches the displayed size; unbind cancels these loads for
        // CircleImageView children.
        val avatarSize = linearLayout.context.resources.getDimensionPixelSize(R.dimen.quote_cell_avatar_size)
        AppDependencies.requireUserSession().load(ImageUrls.resize(imageUrl, avatarSize))
            .into(avatarView)
    }

    /**
     * Builds one full-width ReadAloudRow with horizontal and vertical margins from dimension
     * resources, wires its click and appends it to layout. Each call adds its prop to viewlist,
     * whose size bindReadAlouds uses as the count of rows already shown.
     */
    private fun addReadAloudRow(
        context: Context,
        readAloudProp: ReadAloudRow.ReadAloudProp,
        layout: ViewGroup,
        viewlist: MutableList<ReadAloudRow.ReadAloudProp>
    ) {

        val readAloudView = ReadAloudRow(context)
        readAloudView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            val margin = context.resources.getDimensionPixelSize(R.dimen.quote_cell_read_aloud_margin)
            val verticalMargin = context.resources.getDimensionPixelSize(R.dimen.quote_cell_read_aloud_vertical_margin)
            setMargins(margin, verticalMargin, margin, verticalMargin)
        }
        readAloudView.background = context.getDrawable(R.drawable.quote_cell_read_aloud_background)
        // A row opens the read-aloud screen only when readAloudId is present; otherwise its click
        // listener is cleared.
        if (readAloudProp.info.readAloud?.readAloudId != null) {
            readAloudView.setOnClickListener {
                context.openReadAloud(
                    readAloudProp.info.readAloud.readAloudId,
                    readAloudProp.info.readingContext
                )
            }
        } else {
            readAloudView.setOnClickListener(null)
        }
        // The prop is recorded before the row is bound and added, so viewlist.size grows by one
        // for each row this method creates.
        viewlist.add(readAloudProp)
        readAloudView.bind(readAloudProp)
        layout.addView(readAloudView)
    }

    /**
     * Returns the quote text wrapped in one LineHighlightSpan over its full length, or an empty
     * string when the quote has no text.
     */
    private fun buildHighlightedText(
        context: Context,
        quote: Quote,
        readingHighlight: ReadingHighlight?,
    ): CharSequence {
        val quoteText = quote.text ?: return ""
        // The color name of the reading highlight maps to a feed background color. With no
        // highlight, or a name that fromColorName doesn't resolve, the default
        // quote_cell_highlight color is used.
        val highlightColor = readingHighlight?.color?.let { Highlight.Color.fromColorName(it) }
        val highlightColorResId =
            if (highlightColor != null) getFeedHighlightBackgroundColorId(highlightColor) else R.color.quote_cell_highlight
        val spannableString = SpannableString(quoteText)
        spannableString.setSpan(
            LineHighlightSpan(ContextCompat.getColor(context, highlightColorResId)),
            0,
            spannableString.length,
            0
        )
        return spannableString
    }

    /**
     * Opens the quote screen with the Feed origin; it does nothing when context is null.
     */
    private fun openQuoteFragment(
        context: Context?,
        quoteId: String?,
        readingContext: ReadingContext?
    ) {
        if (context == null) {
            return
        }
        context.openQuote(
            QuoteFragment.Origin.Feed,
            quoteId,
            readingContext = readingContext
        )
    }

    /**
     * Shows annotation views for the quote when noFilter holds, and otherwise hides and empties
     * the annotations layout and its more button.
     */
    private fun bindAnnotations(
        view: View,
        props: QuoteCellProps,
        oldProps: QuoteCellProps?
    ) {
        val analyticsParams = tag.readingActivityParams
        // True only when annotations is non-empty and either no filter is set or no annotation
        // filter is selected.
        val noFilter =
            props.annotations?.let { it.isNotEmpty() } == true && (analyticsParams.hasNoFilter() || !analyticsParams.noAnnotationFilterAreSelected())
        if (noFilter) {
            // Rebuilds only when the annotation list differs from the previous props. A null
            // oldProps always rebuilds, while an equal list leaves the existing views and button
            // untouched.
            if (props.annotations != oldProps?.annotations) {
                var index = 0
                // Existing AnnotationViews are unbound before removal so they drop their bindings
                // to owner.
                view.findViewById<LinearLayout>(R.id.quoteAnnotations).children.filterIsInstance<AnnotationView>().forEach { it.unbind() }
                view.findViewById<LinearLayout>(R.id.quoteAnnotations).removeAllViews()
                for (annotation in props.annotations.orEmpty()) {
                    // index is incremented before the add, so index - 1 is 0, 1, 2 and so on, and
                    // views end up in list order.
                    index++
                    val annotationView = AnnotationView(view.context)
                    val annotationMode =
                        if (analyticsParams.readingActivitySource is ReadingActivitySource.Form) {
                            AnnotationView.DisplayMode.SHORT
                        } else {
                            AnnotationView.DisplayMode.SUMMARY
                        }
                    annotationView.bind(
                        owner,
                        AnnotationView.AnnotationData(annotation.id, null, displayMode = annotationMode)
                    )
                    view.findViewById<LinearLayout>(R.id.quoteAnnotations)
                        .addView(annotationView, index - 1)
                }
                // The button depends on annotationsCount, not on the list size. For example,
                // annotationsCount 5 shows it and 3 hides it, and its tap opens the full quote
                // screen.
                view.findViewById<MaterialButton>(R.id.quoteMoreAnnotationsButton).visibility =
                    if (props.annotationsCount > 3) View.VISIBLE else View.GONE
                view.findViewById<MaterialButton>(R.id.quoteMoreAnnotationsButton).setOnClickListener {
                    openQuoteFragment(view.context, props.quote?.id, props.readingContext)
                }
                view.findViewById<LinearLayout>(R.id.quoteAnnotations).visibility = View.VISIBLE
            }
        } else {
            // Skipping when the layout is already GONE avoids repeating the teardown on each
            // render without annotations.
            if (view.findViewById<LinearLayout>(R.id.quoteAnnotations).visibility != View.GONE) {
                view.findViewById<LinearLayout>(R.id.quoteAnnotations).children.filterIsInstance<AnnotationView>().forEach { it.unbind() }
                view.findViewById<LinearLayout>(R.id.quoteAnnotations).removeAllViews()
                view.findViewById<LinearLayout>(R.id.quoteAnnotations).visibility = View.GONE
                view.findViewById<MaterialButton>(R.id.quoteMoreAnnotationsButton).visibility = View.GONE
            }
        }
    }

    /**
     * Rebuilds the course and group avatars on every call, with the course first and then each
     * group in list order. The row is visible when there is a course or at least one group.
     */
    private fun bindCourseAndGroups(view: View, props: QuoteCellProps) {
        val coursesAndGroups = view.findViewById<LinearLayout>(R.id.quoteCoursesAndGroups)
        coursesAndGroups.removeAllViews()
        val course = props.course
        val groups = props.groups
        if (course != null) {
            coursesAndGroups.visibility = View.VISIBLE
        } else {
            coursesAndGroups.visibility =
                if (groups == null || groups.isEmpty()) View.GONE else View.VISIBLE
        }
        if (course != null) {
            addAvatarView(coursesAndGroups, course.name, course.imageUrlOrDefault)
        }
        if (groups != null && groups.isNotEmpty()) {
            for (group in groups) {
                addAvatarView(coursesAndGroups, group.name, group.imageUrlOrDefault)
            }
        }
    }

    /**
     * Fills the stats section: reactions, a pluralized reader-count line, the elapsed time, and
     * one highlight icon plus avatar strip per highlight color.
     */
    private fun bindStats(view: View, props: QuoteCellProps) {
        val reactionStrip =
            view.findViewById<ReactionStrip>(R.id.quoteReactionStrip)
        bindReactions(props, reactionStrip)
        val userCount = props.teachersNumber
        val studentCount = props.studentsNumber
        val quoteStatsView =
            view.findViewById<TextView>(R.id.quoteStats)
        // The plural resource is chosen by the two counts. For example, teachers 2 and students 5
        // gives quote_stats_teachers_students, teachers 2 and students 1 gives
        // quote_stats_teachers_student, and teachers 2 and students 0 gives quote_stats_teachers.
        // Teachers 0 and students 3 gives quote_stats_students, and 0 and 0 gives
        // quote_stats_none. The combined forms take the teacher count as the plural quantity.
        val statsText = if (userCount > 0) {
            if (studentCount != 0) {
                if (studentCount != 1) {
                    view.resources.getQuantityString(
                        R.plurals.quote_stats_teachers_students,
                        userCount,
                        userCount,
                        studentCount
                    )
                } else {
                    view.resources.getQuantityString(R.plurals.quote_stats_teachers_student, userCount, userCount, studentCount)
                }
            } else {
                view.resources.getQuantityString(R.plurals.quote_stats_teachers, userCount, userCount)
            }
        } else if (studentCount > 0) {
            view.resources.getQuantityString(R.plurals.quote_stats_students, studentCount, studentCount)
        } else {
            view.context.getString(R.string.quote_stats_none)
        }
        // The resource string is parsed as rich text, so markup in it becomes spans built by
        // RichTextSpanProvider.
        val formattedText = statsText.parseRichText(RichTextSpanProvider(view.context))
        quoteStatsView.text = formattedText
        val timeTextView =
            view.findViewById<TextView>(R.id.quoteStatsTime)
        // Text is null when the activity or its lastChange is missing.
        timeTextView.text = props.readingActivity?.lastChange?.elapsedTimeString
        val highlightsView =
            view.findViewById<LinearLayout>(R.id.quoteHighlights)
        highlightsView.removeAllViews()
        // Each highlight icon is a 24dp square, rounded to whole pixels.
        val size =
            view.context.dpToPx(24f).roundToInt()
        // Each entry pairs a color name with a list of avatar URLs. It adds an icon drawn in that
        // color, whose count is the list size, followed by an AvatarStrip of those URLs.
        props.usersAvatarsUrls?.forEach { (str, list) ->
            val imageView = ImageView(view.context)
            imageView.id = View.generateViewId()
            imageView.layoutParams = LinearLayout.LayoutParams(size, size)
            imageView.setImageDrawable(
                view.context.createHighlightDrawable(
                    ReaderTheme.WHITE,
                    Highlight.Color.fromColorName(str),
                    list.size
                )
            )
            highlightsView.addView(imageView)
            val avatarStripe = AvatarStrip(view.context)
            highlightsView.addView(avatarStripe)
            avatarStripe.setImageUrls(list)
        }
        // A tap anywhere on the highlights row opens the quote on its HIGHLIGHTS tab.
        highlightsView.setOnClickListener {
            view.context.openQuote(
                QuoteFragment.Origin.Feed,
                props.quote?.id,
                readingContext = props.readingContext,
                tab = QuoteFragment.TabType.HIGHLIGHTS
            )
        }
    }

    /**
     * Shows the reaction strip only for a non-empty reaction list. The two flags are true for the
     * Course source and for any source other than User respectively.
     */
    private fun bindReactions(props: QuoteCellProps, reactionStrip: ReactionStrip) {
        val reactions = props.reactions
        if (reactions != null && reactions.isNotEmpty()) {
            reactionStrip.visibility = View.VISIBLE
            reactionStrip.bind(
                owner,
                ReactionStrip.StripData(
                    ReactionTarget.ReactionList(reactions),
                    tag.readingActivityParams.readingActivitySource is ReadingActivitySource.Course,
                    tag.readingActivityParams.readingActivitySource !is ReadingActivitySource.User
                )
            )
        } else {
            // An empty or null list hides the strip and unbinds it.
            reactionStrip.visibility = View.GONE
            reactionStrip.unbind()
        }
    }

    /**
     * Shows up to three read-aloud rows at first, with a button that reveals more.
     */
    private fun bindReadAlouds(
        view: View,
        props: QuoteCellProps,
        oldProps: QuoteCellProps?
    ) {

        val readAloudProps = props.readAloudProps
        // The section stays hidden outside the education pre-release config or when there are no
        // read-aloud props; it is only torn down if it was visible.
        if (!AppConfig.isEducationPreRelease || readAloudProps.isNullOrEmpty()) {
            if (view.findViewById<LinearLayout>(R.id.quoteReadAlouds).visibility != View.GONE) {
                val readAloudsView = view.findViewById<LinearLayout>(R.id.quoteReadAlouds)
                clearReadAlouds(readAloudsView)
                view.findViewById<LinearLayout>(R.id.quoteReadAlouds).visibility = View.GONE
            }
            return
        }
        // Rows are rebuilt only when the prop list changed. viewlist is created fresh for each
        // rebuild and is captured by the button's listener below.
        if (readAloudProps != oldProps?.readAloudProps) {
            val readAloudsView = view.findViewById<LinearLayout>(R.id.quoteReadAlouds)
            clearReadAlouds(readAloudsView)
            val viewlist = mutableListOf<ReadAloudRow.ReadAloudProp>()

            // take(3) caps the initial batch, so a list of 2 gives 2 rows and a list of 8 gives 3.
            for (readAloudProp in readAloudProps.take(3)) {
                addReadAloudRow(
                    view.context,
                    readAloudProp,
                    view.findViewById<LinearLayout>(R.id.quoteReadAlouds),
                    viewlist
                )
            }
            val readAloudsViewInReader = view.findViewById<LinearLayout>(R.id.quoteReadAlouds)
            readAloudsViewInReader.visibility = View.VISIBLE
            // The listener shows the next batch starting at viewlist.size. With 8 props, the first
            // tap adds subList(3, 6), the second adds subList(6, 8), and the button then hides
            // because the size reaches 8.
            if (readAloudProps.size > viewlist.size) {
                view.findViewById<MaterialButton>(R.id.quoteMoreReadAloudsButton).visibility = View.VISIBLE
                view.findViewById<MaterialButton>(R.id.quoteMoreReadAloudsButton).setOnClickListener {
                    // Each tap reveals up to three more read alouds
                    for (readAloudProp in readAloudProps.subList(
                        viewlist.size,
                        Math.min(
                            readAloudProps.size,
                            viewlist.size + 3
                        )
                    )) {
                        addReadAloudRow(
                            view.context,
                            readAloudProp,
                            view.findViewById<LinearLayout>(R.id.quoteReadAlouds),
                            viewlist
                        )
                    }
                    view.findViewById<MaterialButton>(R.id.quoteMoreReadAloudsButton).visibility =
                        if (readAloudProps.size > viewlist.size) View.VISIBLE else View.GONE
                }
            } else {
                view.findViewById<MaterialButton>(R.id.quoteMoreReadAloudsButton).visibility = View.GONE
            }
        }
    }

    /**
     * Releases child state before recycling: the book cell, pending avatar image loads, the
     * reaction strip and the read-aloud rows. super.unbind runs last.
     */
    override fun unbind(view: View) {
        view.findViewById<BookCell>(R.id.quoteBookCell).unbind()
        val linearLayout = view.findViewById<LinearLayout>(R.id.quoteCoursesAndGroups)
        for (child in linearLayout.children) {
            if (child is CircleImageView) {
                AppDependencies.requireUserSession().cancelRequest(child)
            }
        }
        view.findViewById<ReactionStrip>(R.id.quoteReactionStrip).unbind()
        val readAloudsView = view.findViewById<LinearLayout>(R.id.quoteReadAlouds)
        clearReadAlouds(readAloudsView)

        super.unbind(view)
    }

    /**
     * Binds null on each ReadAloudCell child and then removes every child of the layout.
     */
    fun clearReadAlouds(readAlouds: ViewGroup) {
        for (cell in readAlouds.children.filterIsInstance<ReadAloudCell>()) {
            cell.bind(null)
        }
        readAlouds.removeAllViews()
    }

    /**
     * Props are derived from the whole app state together with this cell's tag.
     */
    override fun mapStateToProps(state: AppState): QuoteCellProps {
        return QuoteCellProps.fromState(state, tag)
    }

    /**
     * Renders the quote cell. Shared parts (book cell, click, text, progress, page) come first,
     * then the source-specific sections, then the quote text's visibility.
     */
    override fun render(
        newProps: QuoteCellProps,
        oldProps: QuoteCellProps?,
        view: View
    ) {
        // With no quote in the props nothing is changed, and the view keeps whatever it showed
        // before.
        val quote = newProps.quote ?: return
        val displayedInBook = newProps.hasBookFilter
        val activitySource = tag.readingActivityParams.readingActivitySource
        // The form's book cell appears only when the feed isn't filtered by book, the quote has a
        // formId and the source isn't Form.
        if (!displayedInBook && quote.formId != null && activitySource !is ReadingActivitySource.Form) {
            view.findViewById<BookCell>(R.id.quoteBookCell)
                .bind(owner, BookCell.CellData.FormCellData(quote.formId))
            view.findViewById<BookCell>(R.id.quoteBookCell).visibility = View.VISIBLE
        } else {
            view.findViewById<BookCell>(R.id.quoteBookCell).unbind()
            view.findViewById<BookCell>(R.id.quoteBookCell).visibility = View.GONE
        }

        view.findViewById<ConstraintLayout>(R.id.quoteContainer)
            .setOnClickListener {
                // For Form sources, a tap moves the reader to the quote's sentence and finishes
                // the hosting activity; with no formId the tap does nothing. Other sources open
                // the quote screen.
                if (activitySource is ReadingActivitySource.Form) {
                    if (quote.formId != null) {
                        store.dispatch(
                            ReaderActions.SetCurrentPosition(
                                ReaderPosition.Sentence(quote.sentenceId, ReaderPosition.Source.Quote)
                            )
                        )
                        view.context?.findAppCompatActivity()?.finish()
                    }
                } else {
                    openQuoteFragment(view.context, quote.id, newProps.readingContext)
                }
            }

        // Text is reset only when the quote changed. User and Form sources show it highlighted
        // with the first highlight's color, and others show it plain.
        if (quote != oldProps?.quote) {
            val textView = view.findViewById<TextView>(R.id.quoteText)
            textView.text = if (activitySource is ReadingActivitySource.User || activitySource is ReadingActivitySource.Form) {
                buildHighlightedText(
                    view.context,
                    quote,
                    newProps.readingActivity?.highlights?.firstOrNull()
                )
            } else {
                quote.text
            }
        }
        // Only Form sources set the two-line ellipsized limit here; other sources leave maxLines
        // and ellipsize as they are.
        if (activitySource is ReadingActivitySource.Form) {
            view.findViewById<TextView>(R.id.quoteText).maxLines = 2
            view.findViewById<TextView>(R.id.quoteText).ellipsize = TextUtils.TruncateAt.END
        }
        // position is a fraction scaled to percent, so 0.37 gives a progress of 37. A null
        // position hides the bar.
        quote.position?.let {
            view.findViewById<ProgressBar>(R.id.quoteProgress).progress = (it.toFloat() * 100).roundToInt()
            view.findViewById<ProgressBar>(R.id.quoteProgress).visibility = View.VISIBLE
        } ?: run {
            view.findViewById<ProgressBar>(R.id.quoteProgress).visibility = View.GONE
        }
        val sentenceId = quote.sentenceId
        // The page label is recomputed on the first render or when the sentence changes, from a
        // pseudo page number derived from sentenceId.
        if (oldProps == null || sentenceId != oldProps.quote?.sentenceId) {
            view.findViewById<TextView>(R.id.quotePage).text = String.format(
                getAppContext().getString(R.string.quote_page),
                Segmentation.pseudoPageNumberForSentenceId(sentenceId)
            )
        }

        // Read alouds and annotations must be bound before the final visibility check, which reads
        // the child counts of the read-aloud and annotation layouts.
        if (activitySource is ReadingActivitySource.Course) {
            // Course activities also get bindStats, which binds the reactions itself; courses and
            // groups are not shown for this source.
            bindReadAlouds(view, newProps, oldProps)
            bindAnnotations(view, newProps, oldProps)
            bindStats(view, newProps)
        } else if (activitySource is ReadingActivitySource.User) {
            bindReadAlouds(view, newProps, oldProps)
            bindAnnotations(view, newProps, oldProps)

            val reactionStrip =
                view.findViewById<ReactionStrip>(R.id.quoteReactionStrip)
            bindReactions(newProps, reactionStrip)
            // User activities show course/group avatars and a time-ago label instead of the stats
            // container.
            bindCourseAndGroups(view, newProps)
            view.findViewById<ConstraintLayout>(R.id.quoteStatsContainer).visibility = View.GONE
            val quoteTimeAgoTextView = view.findViewById<TextView>(R.id.quoteTimeAgo)
            quoteTimeAgoTextView.setTextOrHide(newProps.readingActivity?.lastChange?.elapsedTimeString?.toString())
        } else if (activitySource is ReadingActivitySource.Form) {
            bindReadAlouds(view, newProps, oldProps)
            bindAnnotations(view, newProps, oldProps)

            val reactionStrip =
                view.findViewById<ReactionStrip>(R.id.quoteReactionStrip)
            bindReactions(newProps, reactionStrip)
            // Form activities match the User layout except that no time-ago label is set.
            bindCourseAndGroups(view, newProps)
            view.findViewById<ConstraintLayout>(R.id.quoteStatsContainer).visibility = View.GONE
        }

        // The quote text is hidden when read alouds are shown without annotations
        view.findViewById<TextView>(R.id.quoteText).visibility =
            if (view.findViewById<LinearLayout>(R.id.quoteReadAlouds).childCount != 0 && view.findViewById<LinearLayout>(
                    R.id.quoteAnnotations
                ).childCount == 0
            ) View.GONE else View.VISIBLE
    }
}
