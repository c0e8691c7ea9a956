/*
 * Shows one quote's sentence above tabs for annotations, highlights and reactions, driven by a
 * store connection that maps AppState into Props and passes each new Props, with the previous one,
 * to bindProps. The quote is found by a QuoteRef or quote id read from the fragment arguments,
 * which also hold the origin, the reading context and a pending quote id. Writing a new reading
 * context to the arguments and invalidating the subscription re-runs the mapping under that
 * context. bindProps compares new and previous props to choose which fetches to dispatch, sets up
 * the annotation input field and the toolbar icon, and replaces the FormEventSource when the form
 * id changes. TabHost and TabRendererProps build the tab content and call back into the fragment
 * to clear or highlight the sentence and to show or hide the input field.
 */
package com.garvira.android.features.quote

import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.garvira.android.R
import com.garvira.android.extensions.ItemAdapter
import com.garvira.android.extensions.buildClickListener
import com.garvira.android.extensions.copyToClipboard
import com.garvira.android.extensions.cropToCircle
import com.garvira.android.extensions.openAuthor
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.readOrigin
import com.garvira.android.extensions.readQuoteId
import com.garvira.android.extensions.readQuoteIdKey
import com.garvira.android.extensions.readQuoteRef
import com.garvira.android.extensions.readReadingContext
import com.garvira.android.extensions.readTabType
import com.garvira.android.extensions.readUserReport
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.extensions.writeQuoteId
import com.garvira.android.extensions.writeReadingContext
import com.garvira.android.features.quote.activities.QuoteShareActivity
import com.garvira.android.features.quote.views.InputAccessoryView
import com.garvira.android.features.quote.views.QuoteSentenceView
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.features.reader.ReaderPrivacyPostTargets
import com.garvira.android.features.reader.readerPostTargetsFor
import com.garvira.android.features.reader.activities.ReaderActivity
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Form
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.Quote
import com.garvira.android.models.QuoteRef
import com.garvira.android.models.Reaction
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.School
import com.garvira.android.models.UserHighlight
import com.garvira.android.models.UserReport
import com.garvira.android.models.getFeedHighlightBackgroundColorId
import com.garvira.android.ui.ReadingContextSelectorFragment
import com.garvira.android.ui.base.CoroutineFragment
import com.garvira.android.ui.base.TabRenderer
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import app.auth.AppComponent
import app.auth.AppConfig
import app.auth.AppDependencies.imageLoader
import images.ImageUrls
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import timber.log.Timber

class QuoteFragment : CoroutineFragment() {

    /**
     * Where the screen was opened from, read from the arguments and defaulting to Feed. Reader and
     * ReaderAnnotate take the reader's session id and reader post targets, and ReaderAnnotate also
     * focuses the input. Only Feed shows the book band and the open-reader item, and only Reader
     * skips fetching the form's reading contexts.
     */
    enum class Origin {
        Reader,
        ReaderAnnotate,
        Feed
    }

    /**
     * Everything bindProps and the dialog actions read from the store, built by mapStateToProps
     * under the current reading context. quote stays null until the store holds it, and sessionId
     * is set only for the reader origins.
     */
    data class Props(
        val quote: Quote?,
        val quoteRef: QuoteRef?,
        val readingContext: ReadingContext,
        val sessionId: String?,
        val form: Form?,
        val readerPostTargets: ReaderPrivacyPostTargets?,
        val annotationCount: Int?,
        val highlightCount: Int?,
        val formReadingContexts: List<ReadingContext>?,
        val course: Course?,
        val school: School?,
        val reactions: List<Reaction>?,
        val hasCurrentUserAnnotated: Boolean?,
        val currentUserHighlight: UserHighlight?
    )

    /**
     * Built by TabHost.buildTabRendererProps with at most three reactions plus the total reaction
     * count. host and appBarLayout are vars declared in the body, so they are set after
     * construction and are not part of the data class's equality.
     */
    data class TabRendererProps(
        val quoteId: String?,
        val quoteRef: QuoteRef?,
        val formId: String?,
        val readingContext: ReadingContext,
        val sessionId: String?,
        val annotationCount: Int?,
        val highlightCount: Int?,
        val reactions: List<Reaction>?,
        val reactionCount: Int?,
        val hasCurrentUserAnnotated: Boolean?,
        val currentUserHighlight: UserHighlight?,
        val userReport: UserReport?
    ) : TabRenderer.Props, AppComponent {
        /**
         * Reached only through ?. in createFragment, so when it is missing the view updates are
         * skipped and the child fragment is still returned.
         */
        var host: QuoteFragment? = null
        var appBarLayout: AppBarLayout? = null

        /**
         * The cast assumes only this enum's values arrive, as tabTypes supplies. The annotations
         * tab gets a "hit" icon once the current user has annotated. The highlights tab gets a
         * paragraph icon tinted with the user's highlight colour via SRC_IN, left untinted when
         * that highlight has no colour. The reactions tab shows its add-heart icon only when there
         * is nothing to list.
         */
        override fun getTabIcon(tabType: TabRenderer.TabType, context: Context): Drawable? {
            return when (tabType as TabType) {
                TabType.ANNOTATIONS -> AppCompatResources.getDrawable(context, if (hasCurrentUserAnnotated == true) {
                    R.drawable.ic_tab_comments_hit
                } else {
                    R.drawable.ic_tab_comments
                })
                TabType.HIGHLIGHTS -> {
                    val highlight = currentUserHighlight
                    if (highlight != null) {
                        AppCompatResources.getDrawable(context, R.drawable.ic_highlighted_paragraph)?.also { drawable ->
                            highlight.color?.let {
                                drawable.setColorFilter(
                                    ContextCompat.getColor(context, getFeedHighlightBackgroundColorId(it)),
                                    PorterDuff.Mode.SRC_IN
                                )
                            }
                        }
                    } else {
                        AppCompatResources.getDrawable(context, R.drawable.ic_unhighlighted_paragraph)
                    }
                }
                TabType.REACTIONS -> {
                    val reactions = reactions

                    // A null icon when reactions exist leaves the tab to its text, which lists the
                    // reaction characters; a null list and an empty list both fall through to the
                    // add-heart icon.
                    if (reactions?.isNotEmpty() == true) {
                        null
                    } else {
                        AppCompatResources.getDrawable(context, R.drawable.ic_tab_dark_add_heart)
                    }
                }
            }
        }

        /**
         * Counts become text, and unknown counts become an empty string. For reactions, the
         * characters are joined with no separator and followed by the total. For example, two
         * reactions with characters A and B and a reactionCount of 5 give "AB 5". Both values come
         * from the same list in buildTabRendererProps, so a non-null list always has a count.
         */
        override fun getTabText(tabType: TabRenderer.TabType, context: Context): CharSequence {
            return when (tabType as TabType) {
                TabType.ANNOTATIONS -> annotationCount?.toString() ?: ""
                TabType.HIGHLIGHTS -> highlightCount?.toString() ?: ""
                TabType.REACTIONS -> {
                    val reactions = reactions

                    SpannableString(if (reactions != null) {
                        "${reactions.joinToString("") { it.character }} $reactionCount"
                    } else {
                        ""
                    })
                }
            }
        }

        override fun onTabSelected(tabType: TabRenderer.TabType) {
            super.onTabSelected(tabType)
            // Any audio content left over from the previous tab is cleared on every tab switch,
            // after the base handling.
            store.dispatch(AudioActions.ClearAudioContent())
        }

        override val tabTypes: List<TabRenderer.TabType>
            get() = TabType.values().toList()

        /**
         * Each branch also sets up the shared annotation input field for its tab. Annotations
         * shows the field and wires it to the host. Highlights and reactions hide it, then reset
         * and clear any typed text so it does not leak into the next annotations visit.
         */
        override fun createFragment(
            tabRenderer: TabRenderer,
            tabType: TabRenderer.TabType
        ): CoroutineFragment {
            val host = host
            return when (tabType as TabType) {
                TabType.ANNOTATIONS -> {
                    host?.clearSelection()
                    val fragment = QuoteAnnotationsFragment.newInstance(
                        quoteId, quoteRef, readingContext, sessionId, userReport
                    )
                    // The pending quote id is consumed here: it is copied into the new fragment
                    // and then cleared in the arguments, so only the first annotations fragment
                    // built after it was written receives it.
                    fragment.quoteId = host?.pendingQuoteId
                    host?.pendingQuoteId = null

                    host?.view
                        ?.findViewById<InputAccessoryView>(R.id.annotationInputField)
                        ?.visibility = View.VISIBLE

                    host?.view
                        ?.findViewById<InputAccessoryView>(R.id.annotationInputField)
                        ?.setHost(host)

                    // After a post, the list scrolls to its first item and the app bar collapses.
                    // This relies on the annotations fragment's root view being a RecyclerView,
                    // and does nothing while that view is null.
                    host?.view
                        ?.findViewById<InputAccessoryView>(R.id.annotationInputField)
                        ?.onPostAnnotation = {
                        (fragment.view as RecyclerView?)?.let {
                            it.layoutManager?.scrollToPosition(0)
                            appBarLayout?.setExpanded(false)
                        }
                    }

                    fragment
                }
                TabType.HIGHLIGHTS -> {
                    val fragment = QuoteHighlightsFragment.newInstance(
                        quoteId, quoteRef, formId, readingContext, sessionId
                    )

                    host?.view
                        ?.findViewById<InputAccessoryView>(R.id.annotationInputField)
                        ?.visibility = View.GONE
                    host?.view
                        ?.findViewById<InputAccessoryView>(R.id.annotationInputField)
                        ?.resetInput()
                    host?.view
                        ?.findViewById<InputAccessoryView>(R.id.annotationInputField)
                        ?.clearInput()

                    // Re-applies the user's highlight colour to the sentence; a null highlight or
                    // a colourless highlight leaves it untouched.
                    host?.highlightSentence(currentUserHighlight)

                    fragment
                }
                TabType.REACTIONS -> {
                    host?.clearSelection()
                    // buildTabRendererProps returns EmptyProps when both the quote id and quoteRef
                    // are null, so here at least one is set. The id wins when both exist. The ref
                    // path passes the reading context's highlight posting context instead of the
                    // reading context itself.
                    val target = (quoteId?.let {
                        ReactionTarget.Quote.fromQuoteId(
                            it,
                            readingContext,
                            sessionId
                        )
                    } ?: quoteRef?.let { quoteRef ->
                        ReactionTarget.Quote.fromQuoteRef(
                            quoteRef,
                            readingContext.asHighlightPostingContext,
                            sessionId
                        )
                    })

                    val fragment = QuoteReactionsFragment.newInstance(
                        target
                    )

                    host?.view
                        ?.findViewById<InputAccessoryView>(R.id.annotationInputField)
                        ?.visibility = View.GONE
                    host?.view
                        ?.findViewById<InputAccessoryView>(R.id.annotationInputField)
                        ?.clearInput()
                    host?.view
                        ?.findViewById<InputAccessoryView>(R.id.annotationInputField)
                        ?.resetInput()

                    fragment
                }
            }
        }
    }

    enum class TabType : TabRenderer.TabType {
        ANNOTATIONS,
        HIGHLIGHTS,
        REACTIONS
    }

    /**
     * Connects the TabRenderer to this fragment's child fragment manager, tab container, tab
     * layout and app bar. The view lookups go through the fragment's current view.
     */
    private inner class TabHost : TabRenderer.Provider {
        override val fragmentManager: FragmentManager
            get() = childFragmentManager

        override val tabContainerId: Int
            get() = R.id.f_ab_fl_tabs

        override val tabLayout: TabLayout
            get() = this@QuoteFragment.view?.findViewById(R.id.f_ab_tabs) ?: throw IllegalStateException()

        /**
         * Reuses mapStateToProps, so tab props always describe the same quote and reading context
         * as the fragment's own Props.
         */
        override fun buildTabRendererProps(state: AppState): TabRenderer.Props {
            val b = mapStateToProps(state)

            if (b.quote?.id == null && quoteRef == null) {
                return TabRenderer.EmptyProps
            }

            // The total counts every user of every reaction, not only the three kept for display.
            // For example, reactions with 3, 1 and 2 users and a fourth with 4 give 10, while only
            // the first three characters are shown.
            val reactionCount = b.reactions?.sumOf { it.users.size }

            val props = TabRendererProps(
                b.quote?.id,
                quoteRef,
                b.quote?.formId,
                b.readingContext,
                b.sessionId,
                b.annotationCount,
                b.highlightCount,
                b.reactions?.take(3),
                reactionCount,
                b.hasCurrentUserAnnotated,
                b.currentUserHighlight,
                userReport
            )
            // The back references are set after construction because they are body vars, not
            // constructor parameters.
            props.host = this@QuoteFragment
            props.appBarLayout = appBarLayout
            return props
        }

        override val appBarLayout: AppBarLayout?
            get() = this@QuoteFragment.view?.findViewById(R.id.f_ab_abl)

        override val defaultTabType: TabRenderer.TabType
            get() = arguments?.readTabType() ?: TabType.ANNOTATIONS
    }

    private var subscription: StoreConnection? = null

    /**
     * The latest snapshot from the store callback. It is null before the first callback and right
     * after a reading-context change, so dialog and menu actions that read it become no-ops until
     * new props arrive.
     */
    private var props: Props? = null

    /**
     * Replaced whenever the quote's form id or the reading context changes. It is closed in
     * onDestroy, not onDestroyView, so it survives a view being recreated.
     */
    private var tabRenderer: FormEventSource? = null

    private val source: Origin
        get() = arguments?.readOrigin() ?: Origin.Feed

    private val quoteRef: QuoteRef?
        get() = arguments?.readQuoteRef()

    private val quoteId: String?
        get() = arguments?.readQuoteId()

    private val userReport: UserReport?
        get() = arguments?.readUserReport()

    /**
     * Read with readQuoteIdKey and written with writeQuoteId. When the fragment has no arguments,
     * writes are silently dropped and reads give null.
     */
    private var pendingQuoteId: String?
        get() = arguments?.readQuoteIdKey()
        set(value) = arguments?.writeQuoteId(value) ?: Unit

    /**
     * Kept in the arguments so that mapStateToProps picks up a changed context on its next run. It
     * defaults to ReadingContext.DEFAULT, and setting it does nothing when there are no arguments.
     */
    private var readingContext: ReadingContext
        get() = arguments?.readReadingContext() ?: ReadingContext.DEFAULT
        set(value) {
            arguments?.writeReadingContext(value)
        }

    private val tabRendererProvider by lazy { TabHost() }

    /**
     * Exposes the lazily created TabHost to the base fragment, which drives the tabs through it.
     */
    override val lifecycleCallbacks: TabRenderer.Provider?
        get() = tabRendererProvider

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.f_quote, container, false)
    }

    override fun onDestroy() {
        // The form event source is closed and dropped only when the fragment itself is destroyed.
        tabRenderer?.close()
        tabRenderer = null
        super.onDestroy()
    }

    override fun onDestroyView() {
        // The menu item is detached before applyIcon(null), so that call cancels any pending image
        // load and forgets the remembered icon without touching a menu item that belongs to the
        // dying view.
        requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).clearInput()
        toolbarIconTarget.attachMenuItem(null)
        toolbarIconTarget.applyIcon(null)
        super.onDestroyView()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Clears state left over from a previous view, so no dialog reads stale props before the
        // first callback for this view.
        subscription = null
        props = null

        // setupToolbar runs before connect so that the reading-selection menu item is already
        // attached whenever bindProps applies a toolbar icon.
        setupToolbar()

        subscription = connect(store, this, ::mapStateToProps) { props, previousProps ->
            this.props = props
            bindProps(props, previousProps)
        }
    }

    /**
     * The reading-selection menu item is attached to the icon target here, which hides it until
     * bindProps applies an icon.
     */
    private fun setupToolbar() =
        requireView().findViewById<Toolbar>(R.id.toolbar).apply {

            setToolbarBackNavigation(this@QuoteFragment)

            toolbarIconTarget.attachMenuItem(
                menu?.findItem(R.id.f_rc_menu_item_reading_selection)
            )
            setOnMenuItemClickListener {
                handleMenuItem(it)
            }
            title = getString(R.string.f_q_title)
        }

    /**
     * Items not handled here return false so the toolbar can process them further.
     */
    private fun handleMenuItem(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.f_rc_menu_item_reading_selection -> {
                showReadingContextSelector()
                true
            }
            item.itemId == R.id.f_q_options -> {
                showActionsDialog()
                true
            }
            item.itemId == R.id.f_q_menu_item_open_reader -> {
                openReader()
                true
            }
            else -> false
        }
    }

    fun clearSelection() {
        requireView().findViewById<QuoteSentenceView>(R.id.qem_quote_sentence_view).clearSelection()
    }

    /**
     * Does nothing for a null highlight or a highlight without a colour.
     */
    fun highlightSentence(highlight: UserHighlight?) {
        highlight?.color?.let {
            requireView().findViewById<QuoteSentenceView>(R.id.qem_quote_sentence_view).highlight(it)
        }
    }

    /**
     * Uses the nullable view, so a draft set while the view is absent is dropped.
     */
    fun setDraft(text: String?, replyToId: String?) {
        view?.findViewById<InputAccessoryView>(R.id.annotationInputField)
            ?.setDraftText(text, replyToId)
    }

    /**
     * Each item's action reads props when it is tapped, not when the dialog is built. When props
     * or the quote are missing, the book, author and copy items do nothing, and both sharing items
     * start the share activity with a null quote id.
     */
    private fun showActionsDialog() {
        val dataSet = mutableListOf<ItemAdapter.Item>().apply {
            add(ItemAdapter.Item(getString(R.string.display_book_profile), R.drawable.ic_view_book_32).apply {
                action = {
                    props?.quote?.formId?.let {
                        this@QuoteFragment.context?.openBook(it)
                    }
                }
            })
            add(ItemAdapter.Item(getString(R.string.display_the_author_profile), R.drawable.ic_view_author_32).apply {
                action = {
                    props?.quote?.authors?.firstOrNull()?.id?.let {
                        this@QuoteFragment.context?.openAuthor(it)
                    }
                }
            })
        add(ItemAdapter.Item(getString(R.string.add_a_background_image), R.drawable.ic_share_card).apply {
            action = {
                QuoteShareActivity.start(
                    requireContext(),
                    props?.quote?.id,
                    readingContext = props?.readingContext
                )
            }
        })
        // Copying needs the quote, the form and the quote text. Authors are joined with ", ", so
        // authors A and B become "A, B" in the template with author; a null or empty author list
        // uses the template without one. Both templates receive the form title and the quote slug.
        add(ItemAdapter.Item(getString(R.string.copy_the_text), R.drawable.ic_copy_32).apply {
            action = {
                props?.quote?.let { quote ->
                    props?.form?.let { form ->
                        quote.text?.let { text ->
                            val authors = quote.authors

                            var authorNames = ""
                            quote.authors?.forEachIndexed { index, element ->
                                authorNames += element.name
                                if (index != quote.authors?.size?.minus(1)) {
                                    authorNames += ", "
                                }
                            }

                            val slug = quote.slug
                            val socialText =
                                if (authors != null && authors.any()) {
                                    getString(
                                        R.string.share_selection_social_with_author,
                                        text, form.title, authors.joinToString(", ") { it.name }, slug
                                    )
                                } else {
                                    getString(
                                        R.string.share_selection_social, text, form.title, slug
                                    )
                                }

                            requireContext().copyToClipboard(socialText)

                            store.dispatch(
                                FeedbackAction.ShowToast(getString(R.string.data_copied_to_clipboard))
                            )
                        }
                    }
                }
            }
        })
        add(ItemAdapter.Item(getString(R.string.share), R.drawable.ic_share_picture_32).apply {
            action = {
                QuoteShareActivity.start(
                    requireContext(),
                    props?.quote?.id,
                    readingContext = props?.readingContext
                )
            }
        })
        }
        // Taps are routed through the click listener built from the same list that feeds the
        // adapter, so positions match items.
        AlertDialog.Builder(requireContext())
            .setAdapter(
                ItemAdapter(requireContext(), dataSet), dataSet.buildClickListener()
            )
            .show()
    }

    /**
     * Needs both a loaded quote and its form id, and opens the reader at the quote's sentence.
     */
    private fun openReader() {
        props?.quote?.let { quote ->
            quote.formId?.let { formId ->
                ReaderActivity.start(
                    requireContext(), formId, ReaderPosition.Sentence(
                        quote.sentenceId,
                        ReaderPosition.Source.Quote
                    )
                )
            }
        }
    }

    /**
     * Receives image loads for the reading-selection toolbar item. menuItem is the item currently
     * drawn into, and currentIcon is the last icon applied. Keeping currentIcon lets repeated
     * binds with the same URL skip reloading.
     */
    private val toolbarIconTarget = object : Target {
        private var menuItem: MenuItem? = null
        private var currentIcon: ReadingContextMenuItemData? = null

        // Read from resources on every access, so it needs the fragment to be attached.
        private val iconSize
            get() = resources.getDimensionPixelSize(R.dimen.reading_context_icon_size)

        override fun onBitmapLoaded(result: Bitmap?, from: Picasso.LoadedFrom?) {
            if (result == null) {
                return
            }
            val item = menuItem ?: return
            // The white tint set for resource icons is removed so the loaded picture keeps its own
            // colours. The bitmap is dropped when no menu item is attached.
            MenuItemCompat.setIconTintList(item, null)
            item.icon = BitmapDrawable(resources, result.cropToCircle(0f, 0))
        }

        override fun onBitmapFailed(errorDrawable: Drawable?) {
            Timber.e("Failed to load image for course/school in reader toolbar!")
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            // The placeholder is shown while a URL loads.
            placeHolderDrawable?.let {
                menuItem?.icon = it
            }
        }

        // Re-attaching the same item does nothing. A new item starts hidden, and the remembered
        // icon is replayed into it. currentIcon is cleared first so applyIcon treats that icon as
        // new: a URL differs from the cleared null value and loads again, and a resource id passes
        // the previousIcon == null check.
        fun attachMenuItem(menuItem: MenuItem?) {
            if (this.menuItem == menuItem) {
                return
            }

            this.menuItem = menuItem
            this.menuItem?.isVisible = false

            val requestedIcon = currentIcon
            currentIcon = null
            applyIcon(requestedIcon)
        }

        // There are three cases: an icon with a URL loads unless the URL matches the previous one;
        // a resource icon cancels any pending load, so a late bitmap cannot replace it, and is set
        // only when the id changed; anything else cancels the load and removes the icon. For
        // example, applying the same URL twice loads once, but both calls still update the tooltip
        // and visibility.
        fun applyIcon(icon: ReadingContextMenuItemData?) {
            val previousIcon = currentIcon
            if (icon?.iconUrl != null) {
                if (icon.iconUrl != previousIcon?.iconUrl) {
                    imageLoader()
                        .load(ImageUrls.resize(icon.iconUrl, iconSize))
                        .placeholder(R.drawable.default_course_background)
                        .into(this)
                }
            } else if (icon != null && icon.iconResId != 0) {
                imageLoader().cancelRequest(this)
                if (previousIcon == null || icon.iconResId != previousIcon.iconResId) {
                    menuItem?.let {
                        // Resource icons are tinted white; a loaded bitmap clears the tint in onBitmapLoaded()
                        // so it keeps its own colours.
                        MenuItemCompat.setIconTintList(
                            it,
                            ContextCompat.getColorStateList(requireContext(), R.color.g_white)
                        )
                        it.setIcon(icon.iconResId)
                    }
                }
            } else {
                imageLoader().cancelRequest(this)
                menuItem?.icon = null
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Tooltips exist only from API 26, and a missing icon leaves an empty tooltip.
                menuItem?.tooltipText = icon?.title ?: ""
            }

            // The item is visible exactly when an icon is applied; currentIcon is recorded last so
            // the next call compares against it.
            menuItem?.isVisible = icon != null
            currentIcon = icon
        }

        // Unlike applyIcon(null), this hides the item but leaves its drawable and tooltip in
        // place.
        fun reset() {
            imageLoader().cancelRequest(this)
            currentIcon = null
            menuItem?.isVisible = false
        }
    }

    /**
     * A resource id of 0 means no resource icon. When iconUrl is set, it takes precedence in
     * applyIcon.
     */
    private data class ReadingContextMenuItemData(
        val title: CharSequence,
        @DrawableRes val iconResId: Int = 0,
        val iconUrl: String? = null
    )

    private fun bindProps(props: Props, previousProps: Props?) {
        /**
         * Also true on the first bind, when previousProps is null. fetchQuote reads this.props,
         * which the connect callback assigns before calling here, so the fetch uses the new
         * context and session id.
         */
        if (props.readingContext != previousProps?.readingContext) {
            fetchQuote()
        }

        /**
         * A course or school is fetched only when its id differs from the previous props, so
         * unchanged binds dispatch nothing.
         */
        props.readingContext.courseId?.let {
            if (it != previousProps?.readingContext?.courseId) {
                store.dispatch(CoursesRequests.Fetch(it))
            }
        }
        props.readingContext.schoolId?.let {
            if (it != previousProps?.readingContext?.schoolId) {
                store.dispatch(SchoolRequests.Fetch(it))
            }
        }

        /**
         * With neither a quote id nor a ref there is nothing to show, so the sentence, book band
         * and input field are cleared or hidden and the rest of binding is skipped.
         */
        if (props.quote?.id == null && props.quoteRef == null) {
            requireView().findViewById<QuoteSentenceView>(R.id.qem_quote_sentence_view).setText(null)
            requireView().findViewById<View>(R.id.f_q_book_band_fl).visibility = View.GONE
            requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.GONE
            return
        }

        val highlightPostingContext = props.readingContext.asHighlightPostingContext

        /**
         * Without an explicit course or school, and outside the solo education context, the screen
         * switches itself to the first course found in the form's reading contexts, or else to the
         * first school. For example, entries carrying no ids, then courseId c1, then schoolId s1
         * select Course(c1).
         */
        if (highlightPostingContext != PostingContext.EducationSolo
            && props.readingContext.courseId == null
            && props.readingContext.schoolId == null
        ) {
            props.formReadingContexts?.let { readingContexts ->
                val courseId = readingContexts.mapNotNull { it.courseId }.getOrNull(0)
                val schoolId = readingContexts.mapNotNull { it.schoolId }.getOrNull(0)
                when {
                    courseId != null -> {
                        readingContext = ReadingContext.Course(courseId)
                        requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).postingContext =
                            PostingContext.Course(courseId, PrivacyValue.COURSE)
                        // Invalidating the subscription re-runs mapStateToProps under the context
                        // just written, and clearing the tab helper rebuilds the tabs. The early
                        // return leaves the rest of binding to that new run.
                        subscription?.invalidate()
                        lifecycleHelper?.clear()
                        return
                    }
                    schoolId != null -> {
                        readingContext = ReadingContext.School(schoolId)
                        requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).postingContext =
                            PostingContext.School(schoolId, PrivacyValue.SCHOOL)
                        subscription?.invalidate()
                        lifecycleHelper?.clear()
                        return
                    }
                    else -> Unit
                }
            }
        }

        /**
         * The form's reading contexts feed the automatic switch above and are fetched once per
         * form id.
         */
        if (source != Origin.Reader) {
            props.quote?.formId?.let {
                if (it != previousProps?.quote?.formId) {
                    store.dispatch(FormsRequests.FetchReadingContexts(it))
                }
            }
        }

        requireView()
            .findViewById<QuoteSentenceView>(R.id.qem_quote_sentence_view).setText(props.quote?.text ?: props.quoteRef?.text)

        /**
         * The highlight colour is re-applied after new text only while the highlights tab is
         * showing.
         */
        if (lifecycleHelper?.selectedTabType == TabType.HIGHLIGHTS) {
            highlightSentence(highlight = props.currentUserHighlight)
        }

        /**
         * True only when opened from the feed for a form the user can access or sample; the
         * open-reader item then appears and the toolbar title is cleared.
         */
        val showBookPreviews = props.form?.let { form ->
            source == Origin.Feed && (form.access || form.sample)
        } ?: false

        requireView().findViewById<Toolbar>(R.id.toolbar).menu?.findItem(R.id.f_q_menu_item_open_reader)?.isVisible = showBookPreviews
        requireView().findViewById<Toolbar>(R.id.toolbar).title = if (showBookPreviews) "" else getString(R.string.f_q_title)

        /**
         * The book band is toggled only when the form id changes, so it keeps its state across
         * other binds.
         */
        if (props.quote?.formId != previousProps?.quote?.formId) {
            requireView().findViewById<View>(R.id.f_q_book_band_fl).visibility =
                if (source == Origin.Feed && props.quote?.formId != null) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }

        requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).apply {
            setQuoteId(props.quote?.id)
            setFormId(props.quote?.formId)
            setSessionId(props.sessionId)

            // Audio is on unless the course's school turns it off; a missing course or school
            // keeps it on.
            val audioDeactivated = props.course?.school?.audioDeactivated ?: false
            setAudioEnabled(!audioDeactivated)

            setQuoteRef(this@QuoteFragment.quoteRef)

            // The posting context is set only while it is still null, so values set by the
            // automatic switch or the selector are kept. Reader origins take the reader post
            // targets, which may be null and leave it for a later bind. Other origins use the
            // course, then the school, then a global context with the publisher's default privacy.
            if (requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).postingContext == null) {
                val courseId = props.readingContext.courseId
                val schoolId = props.readingContext.schoolId
                postingContext = when (source) {
                    Origin.Reader, Origin.ReaderAnnotate -> props.readerPostTargets?.asAnnotationPostingContext
                    else -> {
                        when {
                            courseId != null -> PostingContext.Course(courseId)
                            schoolId != null -> PostingContext.School(schoolId)
                            else -> PostingContext.Global(privacy = AppConfig.publisherType.defaultValue)
                        }
                    }
                }
            }

            setArchived(props.course?.archived == true)
        }

        /**
         * The input field is shown again when the annotations tab is current, and is focused only
         * for ReaderAnnotate. This runs on every bind while the field is hidden.
         */
        if (requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility != View.VISIBLE) {
            if (lifecycleHelper?.currentFragment is QuoteAnnotationsFragment) {
                requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.VISIBLE
                if (source == Origin.ReaderAnnotate) {
                    requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).focus()
                }
            }
        }

        /**
         * The toolbar icon follows the context. The solo education context shows a fixed logo, a
         * course shows its image, and a school shows its image. Otherwise, for education
         * publishers, the icon is reset and the input field hidden; non-education publishers leave
         * both unchanged.
         */
        if (props.readingContext.asHighlightPostingContext == PostingContext.EducationSolo) {
            toolbarIconTarget
                .applyIcon(
                    ReadingContextMenuItemData(
                        getString(R.string.only_me),
                        R.drawable.toolbar_logo
                    )
                )
            if (lifecycleHelper?.currentFragment is QuoteAnnotationsFragment) {
                requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.VISIBLE
            }
        } else if (props.course != null) {
            toolbarIconTarget
                .applyIcon(
                    ReadingContextMenuItemData(
                        props.course.name,
                        iconUrl = props.course.imageUrlOrDefault
                    )
                )
            if (lifecycleHelper?.currentFragment is QuoteAnnotationsFragment) {
                requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.VISIBLE
            }
        } else if (props.school != null) {
            toolbarIconTarget
                .applyIcon(
                    ReadingContextMenuItemData(
                        props.school.name,
                        iconUrl = props.school.imageUrlOrDefault
                    )
                )
            if (lifecycleHelper?.currentFragment is QuoteAnnotationsFragment) {
                requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.VISIBLE
            }
        } else {
            if (AppConfig.publisherType.isEducation) {
                toolbarIconTarget.reset()
                requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).visibility = View.GONE
            }
        }

        /**
         * The form event source is rebuilt only for a new form id, using the reading context from
         * the arguments. A null form id leaves none.
         */
        if (props.quote?.formId != previousProps?.quote?.formId) {
            tabRenderer?.close()
            tabRenderer = null
            props.quote?.formId?.let {
                tabRenderer = FormEventSource(
                    this,
                    it,
                    readingContext,
                    props.sessionId
                )
            }
        }
    }

    /**
     * The quote is looked up by ref when one is in the arguments, falling back to the argument
     * quote id. Every quote lookup uses the reading context read from the arguments.
     * hasCurrentUserAnnotated is true when any stored annotation is listed for this quote and was
     * written by the current user. currentUserHighlight is the current user's first highlight for
     * the quote.
     */
    private fun mapStateToProps(state: AppState): Props {
        val readingContext = readingContext
        val quote = quoteRef?.let {
            state.quotes.ns(readingContext).quotesByRef[it]
        } ?: state.quotes.ns(readingContext).quotesById[quoteId]

        val annotationsForQuote = state.quotes.ns(readingContext).annotationsForQuote[quote?.id] ?: listOf()
        val hasCurrentUserAnnotated = state.annotations.annotations.isNotEmpty() && state.annotations.annotations.any {
            annotationsForQuote.contains(it.key) && it.value.user.id == state.currentUser?.id
        }

        val quoteRef = quoteRef

        return Props(
            quote,
            quoteRef,
            readingContext,
            when (source) {
                Origin.Reader, Origin.ReaderAnnotate -> state.reader.sessionIdentifier
                else -> null
            },
            form = state.forms.objects[quote?.formId],
            state.reader.readingContext?.let { readerPostTargetsFor(it) },
            annotationCount = state.quotes.ns(readingContext).annotationCountsById[quote?.id],
            highlightCount = state.quotes.ns(readingContext).highlightCountsById[quote?.id],
            formReadingContexts = state.forms.readingContexts[quote?.formId],
            course = state.courses.courses[readingContext.courseId],
            school = state.schools.schools[readingContext.schoolId],
            reactions = state.reactions.objects[quote?.id],
            hasCurrentUserAnnotated = hasCurrentUserAnnotated,
            currentUserHighlight = state.quotes.ns(readingContext).highlightsForQuote[quote?.id]
                ?.firstOrNull { it.userId == state.currentUser?.id }
        )
    }

    /**
     * A ref dispatches only the fetch by ref. Otherwise the loaded quote's id is preferred over
     * the argument id, and both the quote and its highlights are fetched. With no id at all,
     * nothing is dispatched.
     */
    internal fun fetchQuote() {
        quoteRef?.let {
            store.dispatch(QuotesRequests.FetchByRef(it, props?.readingContext, props?.sessionId))
            return
        }

        val quoteId = props?.quote?.id ?: quoteId
        if (quoteId == null) {
            return
        }
        store.dispatch(QuotesRequests.FetchById(quoteId, props?.readingContext, props?.sessionId))
        store.dispatch(QuotesRequests.FetchHighlightsForQuote(quoteId, props?.readingContext))
    }

    private fun showReadingContextSelector() {
        // The selector needs a form id and starts from the input field's current posting context.
        val formId = props?.quote?.formId ?: return
        ReadingContextSelectorFragment(
            ReadingContextSelectorFragment.Mode.QUOTE,
            formId,
            view?.findViewById<InputAccessoryView>(R.id.annotationInputField)?.postingContext?.asReadingContext
        ).also {
            it.onSelected = { readingContext ->
                if (this.readingContext != readingContext) {
                    this.readingContext = readingContext
                    tabRenderer?.close()
                    tabRenderer = null
                    this.props?.quote?.formId?.let {
                        tabRenderer = FormEventSource(this, it, this.readingContext, this.props?.sessionId)
                    }
                    this.props = null
                    requireView().findViewById<InputAccessoryView>(R.id.annotationInputField).postingContext =
                        readerPostTargetsFor(readingContext).asAnnotationPostingContext
                    subscription?.invalidate()
                    lifecycleHelper?.clear()
                }
            }
        }.show(parentFragmentManager, null)
    }
}
