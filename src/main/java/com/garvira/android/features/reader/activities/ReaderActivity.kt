/*
 * Runs the book reader over the store. onCreate opens the form in the store and makes two store
 * connections, one of which sends selection changes to renderSelection. fetchBook asks for the
 * form and segmentation, and frameBook builds a Framer whose PageStack fills a ViewPager. Each new
 * state goes first to the registered state listeners (the chrome handler, the navigator and, once
 * the menu exists, a search handler), then drives settings, panels, title, translation and audio
 * panels. Showing a page selects it in the stack, publishes page info, pings and updates progress.
 * Paging, progress and volume keys do nothing until a framing has finished.
 */
package com.garvira.android.features.reader.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.audio.AudioContentFragment
import app.audio.AudioPanelFragment
import app.audio.AudioRecorder
import app.audio.RecordingTimeListener
import app.auth.IdlingTracker
import app.auth.RequestCode
import com.garvira.android.R
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.openReactions
import com.garvira.android.features.reactions.ReactionTarget
import com.garvira.android.extensions.getReadingContext
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.readTranslationKey
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setReadingContext
import com.garvira.android.features.dictionary.ReaderDictionaryFragment
import com.garvira.android.features.reader.ChapterLinks
import com.garvira.android.features.reader.FontFamily
import com.garvira.android.features.reader.ReaderSearchHandler
import com.garvira.android.features.reader.ReaderSettings
import com.garvira.android.features.reader.ReaderTheme
import com.garvira.android.features.reader.TextAlignment
import com.garvira.android.features.reader.views.BottomBar
import com.garvira.android.features.reader.views.ProgressPeekOverlay
import com.garvira.android.features.reader.views.ReaderSearchPanel
import com.garvira.android.features.reader.views.ReaderSettingsPanel
import com.garvira.android.features.reader.views.SelectionActionsView
import com.garvira.android.flux.connect
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.QuotesRequests
import com.garvira.android.flux.requests.ReaderRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.requests.dispatchAndAwait
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.ReaderSelection
import com.garvira.android.models.AudioContent
import com.garvira.android.models.DictionaryKey
import com.garvira.android.models.Highlight
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.ReadingContext
import com.garvira.android.ui.FormDialogFragment
import com.garvira.android.components.FormField
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.ui.ReadingContextSelectorFragment
import com.garvira.android.ui.ThemableToolbar
import com.garvira.android.ui.base.StoreConnectedActivity
import com.google.gson.Gson
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pager.Framer
import pager.PageStack
import pager.SegmentationSource
import pager.SentencePage
import pager.TextPageRenderer
import com.garvira.gutenberg.PageRenderer

/**
 * Reads a form: fetches the form and its segmentation, frames the segmentation's assets into
 * pages shown in a pager, and keeps the store's reader state (position, page, selection, search,
 * settings, chrome) in step with the screen through its state listeners.
 */
class ReaderActivity : StoreConnectedActivity(R.layout.activity_reader), ReaderSettingsPanel.Listener,
    BottomBar.ProgressListener {

    /** A part of the reader that follows the store's state while the reader is started. */
    interface ReaderActivityStateListener {
        /**
         * Lifecycle hooks default to doing nothing; only onStateChanged must be implemented.
         */
        fun onStart() {}
        fun onStop() {}
        fun cancelJobs() {}
        fun onDestroy() {}
        /**
         * previous is null on the first call after the activity is created.
         */
        fun onStateChanged(state: AppState, previous: AppState?)
    }

    /** The latest state the reader has seen. */
    val currentState: AppState? get() = state

    /** Navigations to a position count here while they run. */
    val idlingResource: IdlingTracker get() = appIdlingResource

    /**
     * Set only when a framing finishes; until then pages and segmentationSource are null, and
     * paging, scrubbing and volume keys have no pages to act on.
     */
    var framer: Framer? = null
        private set
    val pages: PageStack? get() = framer?.pages
    val segmentationSource: SegmentationSource? get() = framer

    /**
     * Cleared and refilled with every item each time the menu is created.
     */
    val menuItems = mutableListOf<MenuItem>()

    /** Positions to return to with action_back. */
    val backStack = mutableListOf<ReaderPosition>()

    val navigator = ReaderActivityNavigator(this)
    private val chromeHandler = ChromeHandler(this)
    /**
     * Listeners get each state in list order, the chrome handler before the navigator;
     * onCreateOptionsMenu appends a search handler later.
     */
    private val listeners = mutableListOf<ReaderActivityStateListener>(chromeHandler, navigator)
    /**
     * Handed to listeners as previous on the next change, and compared with the new state to skip
     * settings and panel updates that did not change.
     */
    private var previousState: AppState? = null

    /**
     * These getters call findViewById on every access rather than keeping the view.
     */
    val view_pager: ViewPager get() = findViewById(R.id.view_pager)
    private val searchPanel: ReaderSearchPanel get() = findViewById(R.id.search_panel)
    private val settingsPanel: ReaderSettingsPanel get() = findViewById(R.id.settings_panel)
    private val bottomBar: BottomBar get() = findViewById(R.id.bottom_bar)
    private val peekOverlay: ProgressPeekOverlay get() = findViewById(R.id.progress_peek)
    private val selectionActions: SelectionActionsView get() = findViewById(R.id.selection_actions)

    /**
     * frameBook cancels this job before starting another, so at most one framing runs from it.
     */
    private var framingJob: Job? = null
    private var pingJob: Job? = null
    /**
     * The settings the current framer was built with. applySettings frames again when the store's
     * settings differ; while it is null, no settings change starts a framing.
     */
    private var framedSettings: ReaderSettings? = null
    private var audioRecorder: AudioRecorder? = null
    /**
     * Rendered pages keyed by pager position; each one is released when the pager destroys its
     * item or when showPages installs a new adapter.
     */
    private val renderedPages = mutableMapOf<Int, PageRenderer.RenderedPage>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<ThemableToolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""

        // Without a form id the activity finishes at once; return finish() leaves onCreate with
        // Unit.
        val formId = intent.getFormId() ?: return finish()
        // Only a fresh launch opens the form and applies the intent's position; a recreated
        // activity keeps the reader state already in the store.
        if (savedInstanceState == null) {
            store.dispatch(ReaderActions.Open(formId, intent.getReadingContext()))
            intent.getReaderPosition()?.let { store.dispatch(ReaderActions.SetCurrentPosition(it)) }
        }

        view_pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = onPageShown(position)
        })
        bottomBar.listener = this
        settingsPanel.listener = this
        searchPanel.bindToLifecycle(this)
        // Toggles by the store's flag; onStateChanged shows or hides the panel when that flag
        // changes.
        findViewById<View>(R.id.bottomBarButton).setOnClickListener {
            store.dispatch(
                if (state?.reader?.isSettingsPanelVisible == true) ReaderActions.HideSettingsPanel()
                else ReaderActions.ShowSettingsPanel()
            )
        }
        selectionActions.onAction = ::onSelectionAction

        store.connect(this, StateToPropsMapper, FetchBookFunction(this))
        store.connect(this, SentenceSelector.SELECTOR) { selection, _ -> renderSelection(selection) }
    }

    override fun onStart() {
        super.onStart()
        listeners.forEach { it.onStart() }
        // Pings the current sentence once a minute while the reader is in front.
        pingJob = launch {
            flow {
                while (true) {
                    delay(PING_INTERVAL_MILLIS)
                    emit(Unit)
                }
            }.collect(PingEmitter(this@ReaderActivity))
        }
    }

    /**
     * The ping timer stops first; each listener cancels its jobs before its own onStop, and super
     * runs last.
     */
    override fun onStop() {
        pingJob?.cancel()
        pingJob = null
        listeners.forEach {
            it.cancelJobs()
            it.onStop()
        }
        super.onStop()
    }

    override fun onDestroy() {
        listeners.forEach { it.onDestroy() }
        audioRecorder?.release()
        searchPanel.clearController()
        // Close is dispatched only when the activity is finishing, so a configuration change keeps
        // the reader state for the recreated activity.
        if (isFinishing) store.dispatch(ReaderActions.Close())
        super.onDestroy()
    }

    override fun onStateChanged(state: AppState) {
        super.onStateChanged(state)
        val previous = previousState
        previousState = state
        // toList copies the list, so a listener added or removed during dispatch does not disturb
        // the loop.
        listeners.toList().forEach { it.onStateChanged(state, previous) }

        val settings = state.reader.settings
        // On the first state previous is null, so the settings are applied then too.
        if (settings != previous?.reader?.settings) applySettings(settings)
        if (state.reader.isSettingsPanelVisible != previous?.reader?.isSettingsPanelVisible) {
            settingsPanel.visibility = if (state.reader.isSettingsPanelVisible) View.VISIBLE else View.GONE
        }
        // The title stays empty until the form is in the store.
        supportActionBar?.title = state.reader.formId?.let { state.forms.objects[it]?.title } ?: ""
        // Another language picked in the translation panel shows the panel again for the new key.
        state.reader.translationKey?.takeIf { it != previous?.reader?.translationKey }?.let {
            // The shown panel carries its key in its arguments; a panel showing another key is
            // popped and reopened with the new one, and with no panel shown nothing opens.
            val shownKey = supportFragmentManager.findFragmentById(R.id.dictionary_container)?.arguments?.readTranslationKey()
            if (shownKey != null && shownKey != it) {
                supportFragmentManager.popBackStack()
                showDictionary(ReaderDictionaryFragment.newTranslationInstance(it))
            }
        }
        // The recording panel covers the page while the microphone records; the recording stays shown until it is posted or dropped.
        val audio = state.audioContent.audioContent
        // e.g. an annotation with no filename yet shows both containers; once a filename is set
        // only the content container stays visible.
        findViewById<View>(R.id.audio_panel_container).visibility = if (audio != null && audio.filename == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.audio_content_container).visibility = if (audio != null) View.VISIBLE else View.GONE
    }

    // region book

    /** Fetches what is missing of the open form and frames its pages once the segmentation is in. */
    fun fetchBook(props: FetchBookProps, old: FetchBookProps?) {
        // Nothing is fetched or framed while no form is open.
        val formId = props.formId ?: return
        // Form and segmentation are requested only when the form id changes, and each only if the
        // state lacks it.
        if (formId != old?.formId) {
            if (props.form == null) store.dispatch(FormsRequests.Fetch(formId, true))
            if (props.segmentation == null) store.dispatch(SegmentationsRequests.Fetch(formId, false))
        }
        val segmentation = props.segmentation ?: return
        // Framing is skipped when segmentation and sample flag are unchanged and a framer exists;
        // if sample turns from true to false the book is framed again from the full spine.
        if (segmentation == old?.segmentation && props.sample == old.sample && framer != null) return
        // FetchAllAssets is dispatched before framing starts; the framing still awaits each asset
        // itself.
        store.dispatch(ReaderRequests.FetchAllAssets(segmentation, formId, props.sample))
        frameBook(props)
    }

    private fun frameBook(props: FetchBookProps) {
        val segmentation = props.segmentation ?: return
        val formId = props.formId ?: return
        val settings = state?.reader?.settings ?: ReaderSettings.DEFAULT
        // A missing spine gives no asset ids and an empty framer; showPages then sets an adapter
        // with no pages and stops.
        val assetIds = (if (props.sample) segmentation.sampleSpine else segmentation.spine).orEmpty()
        framingJob?.cancel()
        // The counter goes up before launch and down in finally, so a cancelled or failing framing
        // still balances it.
        idlingResource.increment()
        framingJob = launch {
            try {
                // The page budget comes from charsPerPage, e.g. LARGE (1.15) with lineSpacing 5
                // gives 1400 / 1.15 / 1.4 = 869 characters.
                val newFramer = Framer(segmentation, assetIds, charsPerPage(settings))
                for (assetId in assetIds) {
                    // Assets are fetched and framed one at a time in spine order; one that cannot
                    // be fetched or decrypted is skipped, and decryption runs on the IO
                    // dispatcher.
                    val asset = store.dispatchAndAwait(ReaderRequests.FetchAsset(assetId, segmentation.id, formId))
                    val html = withContext(Dispatchers.IO) { asset?.decryptToString() } ?: continue
                    newFramer.frameAsset(assetId, html)
                }
                newFramer.buildPages()
                // framer, framedSettings and the pager change only after all pages are built, so a
                // cancelled job leaves the previous pages in place.
                framer = newFramer
                framedSettings = settings
                showPages()
            } finally {
                idlingResource.decrement()
            }
        }
    }

    /** Fewer characters fit a page as the font grows or the lines spread. */
    private fun charsPerPage(settings: ReaderSettings): Int =
        (BASE_CHARS_PER_PAGE / settings.fontSize.textScale / (1 + settings.lineSpacing * 0.08)).toInt()

    private fun showPages() {
        // Old renderings belong to the previous framer's pages, so all are released before the new
        // adapter is set.
        renderedPages.values.forEach { it.release() }
        renderedPages.clear()
        view_pager.adapter = PagesAdapter()
        // Without a position of its own, the book reopens where its last ping left it.
        val position = state?.reader?.navigationStack?.currentPosition ?: state?.reader?.let { reader ->
            reader.archivedPings[reader.segmentationId]?.let { ReaderPosition.Sentence(it.sentenceId, ReaderPosition.Source.Navigation) }
        }
        // A position that locates a page wins, then the first page; a book with no pages stops
        // here.
        val page = position?.let { framer?.locate(it) } ?: pages?.items?.firstOrNull() ?: return
        // A fresh stack's current page is the first one, so the pager does not report it as newly
        // selected; any other page is reported through onPageSelected.
        navigator.navigateToPage(page)
        if (page.index == 0) onPageShown(0)
        chromeHandler.refreshChrome()
    }

    /**
     * Ignores indexes outside the page stack.
     */
    private fun onPageShown(index: Int) {
        val page = pages?.items?.getOrNull(index) ?: return
        pages?.select(page)
        // The stack is updated before the swipe handler, page info and ping run, so they see the
        // page just shown.
        SwipeScrollHandler(this).handle()
        navigator.publishPageInfo()
        // Only sentence pages are pinged, on a coroutine.
        if (page is SentencePage) launch { PostPingPublisher(page, this@ReaderActivity).publish() }
        updateProgress(index)
    }

    private fun updateProgress(index: Int) {
        val count = pages?.size ?: 0
        // e.g. page index 4 of 9 gives 4 / 8 = 0.5; a single page gives 0.0 so that nothing
        // divides by zero.
        bottomBar.progressValue = if (count > 1) index.toDouble() / (count - 1) else 0.0
        // Page numbers show unless the setting is false, e.g. index 4 of 9 shows page 5 of 9.
        bottomBar.progressText = if (state?.reader?.settings?.showPageNumbers != false && count > 0) {
            getString(R.string.reader_page_of, index + 1, count)
        } else ""
    }

    private inner class PagesAdapter : PagerAdapter() {
        override fun getCount(): Int = pages?.size ?: 0

        /**
         * The pager item is the frame itself.
         */
        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        /**
         * The frame is added at once; a page that is not a SentencePage stays an empty frame.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val frame = FrameLayout(container.context)
            container.addView(frame)
            val page = pages?.items?.getOrNull(position) as? SentencePage ?: return frame
            val settings = state?.reader?.settings ?: ReaderSettings.DEFAULT
            // An unmeasured container has width 0, so the screen width is used for layout.
            val renderer = TextPageRenderer(
                page.metadata,
                settings.toStyle(this@ReaderActivity, container.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels),
                ContextCompat.getColor(this@ReaderActivity, settings.theme.textColorRes),
            )
            // Renders off the main flow; the earlier rendering at this position, or EMPTY, is
            // passed in, and the result replaces it.
            launch {
                val rendered = renderer.renderPage(
                    PageRenderer.Params(page.pageIndex), frame, renderedPages[position] ?: TextPageRenderer.EMPTY
                )
                renderedPages[position] = rendered
                (rendered as? TextPageRenderer.TextPage)?.view?.let { attachGestures(it, rendered) }
            }
            return frame
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            // Releases the rendering before the frame leaves the pager.
            renderedPages.remove(position)?.release()
            container.removeView(item as View)
        }
    }

    /** A tap shows or hides the chrome; a long press selects the sentence under the finger. */
    private fun attachGestures(view: android.widget.TextView, page: TextPageRenderer.TextPage) {
        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector receive the rest of the gesture through the
            // touch listener.
            override fun onDown(e: MotionEvent): Boolean = true

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // A tap while something is selected clears the selection instead of toggling the
                // chrome.
                if (state?.reader?.selection != null) {
                    store.dispatch(ReaderActions.DeselectAll())
                } else {
                    store.dispatch(
                        if (state?.reader?.isChromeVisible == true) ReaderActions.HideChrome()
                        else ReaderActions.ShowChrome()
                    )
                }
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                // The character offset under the finger picks the sentence; a press outside any
                // sentence does nothing.
                val sentence = page.sentenceAt(view.getOffsetForPosition(e.x, e.y)) ?: return
                val reader = state?.reader ?: return
                val formId = reader.formId ?: return
                // A selection needs the open form and segmentation ids to build its quote
                // reference.
                val segmentationId = reader.segmentationId ?: return
                val quoteRef = com.garvira.android.models.QuoteRef(formId, segmentationId, sentence.sentenceId)
                    .also { it.text = sentence.text }
                store.dispatch(ReaderActions.SetSelection(ReaderSelection.Sentence(quoteRef, sentence.text.orEmpty())))
            }
        })
        // The touch listener returns the detector's result, so handled gestures are consumed.
        view.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
    }

    // endregion book

    // region selection

    private fun renderSelection(selection: SentenceSelection) {
        // The action bar shows only while there is a selection.
        selectionActions.visibility = if (selection.selection == null) View.GONE else View.VISIBLE
        selectionActions.bindProps(selection.actions)
    }

    private fun onSelectionAction(action: SelectionActionsView.SelectionAction) {
        val reader = state?.reader ?: return
        // With nothing selected the text is empty.
        val text = reader.selectedText.orEmpty()
        // With no reading context, posts go to the default context's highlight posting context.
        val readingContext = reader.readingContext ?: ReadingContext.DEFAULT
        when (action) {
            SelectionActionsView.SelectionAction.HIGHLIGHT_YELLOW -> highlight(Highlight.Color.YELLOW)
            SelectionActionsView.SelectionAction.HIGHLIGHT_BLUE -> highlight(Highlight.Color.BLUE)
            SelectionActionsView.SelectionAction.HIGHLIGHT_PINK -> highlight(Highlight.Color.RED)
            SelectionActionsView.SelectionAction.HIGHLIGHT_GREEN -> highlight(Highlight.Color.GREEN)
            SelectionActionsView.SelectionAction.ANNOTATE -> annotate(readingContext)
            SelectionActionsView.SelectionAction.DEFINE -> showDictionary(
                ReaderDictionaryFragment.newInstance(
                    DictionaryKey.Dictionary(text, bookLanguage()), readingContext.asHighlightPostingContext
                )
            )
            // Translates from the book's language into the device locale and stores the key, then
            // opens the translation panel.
            SelectionActionsView.SelectionAction.TRANSLATE -> DictionaryKey.Translation(text, bookLanguage(), Locale.getDefault().toLanguageTag()).let {
                store.dispatch(ReaderActions.SetTranslationKey(it, readingContext.asHighlightPostingContext))
                showDictionary(ReaderDictionaryFragment.newTranslationInstance(it))
            }
            // The copied clip uses the selected text as both label and text, and the selection is
            // cleared afterwards.
            SelectionActionsView.SelectionAction.COPY -> {
                (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText(text, text))
                store.dispatch(ReaderActions.DeselectAll())
            }
            SelectionActionsView.SelectionAction.SHARE -> startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null
                )
            )
            // Reactions open only when a quote reference is selected.
            SelectionActionsView.SelectionAction.ADD_REACTION -> reader.selectedQuoteRef?.let { quoteRef ->
                openReactions(ReactionTarget.Quote.fromQuoteRef(quoteRef, readingContext.asHighlightPostingContext, reader.sessionIdentifier))
            }
            SelectionActionsView.SelectionAction.AUDIO_ANNOTATE -> recordAudioNote()
        }
    }

    /**
     * Records an audio note on the selected sentence (after asking for the microphone): the panel
     * shows the time and a tap on it stops the recording, the content fragment sends it.
     */
    private fun recordAudioNote() {
        // Recording needs a selected sentence.
        val sentenceId = state?.reader?.selectedQuoteRef?.sentenceId ?: return
        // Without the microphone permission it asks and returns; onRequestPermissionsResult calls
        // this again once the permission is granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO), RequestCode.REQUEST_RECORD_AUDIO_PERMISSION.requestCode)
        }
        // A previous recorder is released before a new one is made.
        audioRecorder?.release()
        val recorder = AudioRecorder(RecordingTimeListener(null)).also { audioRecorder = it }
        // commitNow attaches both fragments with the recorder before recording starts.
        supportFragmentManager.beginTransaction()
            .replace(R.id.audio_panel_container, AudioPanelFragment().also { it.presenter = recorder })
            .replace(R.id.audio_content_container, AudioContentFragment().also { it.recorder = recorder })
            .commitNow()
        // An annotation with no filename shows both audio containers through onStateChanged.
        store.dispatch(AudioActions.SetAudioContent(AudioContent.Annotation(sentenceId = sentenceId)))
        recorder.prepare()
        recorder.start()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first grant result is checked, since one permission was requested.
        if (requestCode == RequestCode.REQUEST_RECORD_AUDIO_PERMISSION.requestCode && grantResults.firstOrNull() == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            recordAudioNote()
        }
    }

    /**
     * Falls back to the device locale while the form or its language is unknown.
     */
    private fun bookLanguage(): String =
        state?.reader?.formId?.let { state?.forms?.objects?.get(it)?.language } ?: Locale.getDefault().toLanguageTag()

    private fun highlight(color: Highlight.Color) {
        val reader = state?.reader ?: return
        val quoteRef = reader.selectedQuoteRef ?: return
        // Highlights are posted to the reading context's highlight posting context, or the default
        // context's when none is set.
        val postingContext = (reader.readingContext ?: ReadingContext.DEFAULT).asHighlightPostingContext
        store.dispatch(
            QuotesRequests.PutHighlightByRef(
                QuotesRequests.BaseHighlightUpdateRequest.Params.Put(
                    QuotesRequests.HighlightOperation.PutColor(color, postingContext), quoteRef, null, color
                )
            )
        )
    }

    /**
     * Blank text is ignored and keeps the selection; other text is posted as a note and clears it.
     */
    private fun annotate(readingContext: ReadingContext) {
        val quoteRef = state?.reader?.selectedQuoteRef ?: return
        FormDialogFragment.FormDialogBuilder().run {
            setType(FormField.InputType.TEXT_MULTILINE)
            setButtonTextResId(android.R.string.ok)
            setAllowMentions(true)
            build().apply {
                setOnSubmit {
                    if (it.isNotBlank()) {
                        store.dispatch(
                            AnnotationsRequests.FetchQuoteAndPost(
                                AnnotationsRequests.Post.Params(
                                    null, quoteRef, it, readingContext.asHighlightPostingContext
                                )
                            )
                        )
                        store.dispatch(ReaderActions.DeselectAll())
                    }
                }
                show(supportFragmentManager, null)
            }
        }
    }

    /**
     * Added to the back stack, so Back closes the panel and onStateChanged can pop it to show
     * another key.
     */
    private fun showDictionary(fragment: ReaderDictionaryFragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.dictionary_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    // endregion selection

    // region chrome and menu

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.activity_reader, menu)
        // Refilled each time the menu is created.
        menuItems.clear()
        for (i in 0 until menu.size()) menuItems += menu.getItem(i)
        // Any earlier search handler is destroyed and removed, so there is never more than one.
        listeners.filterIsInstance<ReaderSearchHandler>().forEach {
            it.onDestroy()
            listeners.remove(it)
        }
        menu.findItem(R.id.toolbar_action_search)?.let {
            listeners += ReaderSearchHandler(it, searchPanel).also { handler ->
                handler.onStart()
                // The new handler missed earlier states, so it gets the current one at once with
                // no previous state.
                state?.let { s -> handler.onStateChanged(s, null) }
            }
        }
        chromeHandler.refreshChrome()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Without a reader state or open form every item is left to super.
        val reader = state?.reader ?: return super.onOptionsItemSelected(item)
        val formId = reader.formId ?: return super.onOptionsItemSelected(item)
        when (item.itemId) {
            R.id.toolbar_action_open ->
                ReaderTocActivity.start(this, formId, reader.navigationStack.currentPosition)
            R.id.action_pill -> ReadingContextSelectorFragment(
                ReadingContextSelectorFragment.Mode.READER, formId, reader.readingContext
            ).also { fragment ->
                fragment.onSelected = { context ->
                    state?.let { ContextSelectionHandler(fragment, "Select Reading Context", it).selectContext(context) }
                }
            }.show(supportFragmentManager, null)
            // Back pops the last saved position and moves to its sentence; an empty stack does
            // nothing.
            R.id.action_back -> backStack.removeLastOrNull()?.let {
                store.dispatch(ReaderActions.SetCurrentPosition(ReaderPosition.Sentence(it.sentenceId, ReaderPosition.Source.Navigation)))
            }
            R.id.action_view_book -> openBook(formId)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Volume down moves one page forward and volume up one page back.
        val delta = when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> 1
            KeyEvent.KEYCODE_VOLUME_UP -> -1
            else -> 0
        }
        if (delta != 0 && state?.reader?.settings?.enableChangePageWithVolume == true) {
            // At either end the key is consumed without moving, so the volume does not change.
            val next = pages?.items?.getOrNull(view_pager.currentItem + delta) ?: return true
            navigator.navigateToPage(next)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // endregion chrome and menu

    // region settings

    private fun applySettings(settings: ReaderSettings) {
        val root = findViewById<View>(R.id.reader_root)
        root.setBackgroundColor(ContextCompat.getColor(this, settings.theme.backgroundColorRes))
        settings.theme.applyTo(root)
        settingsPanel.setSettings(settings)
        val framed = framedSettings
        // Frames again only when a framing has finished and the new settings differ, e.g. a font
        // size change after the book has been framed.
        if (framed != null && framed != settings) {
            // A new look changes how much fits a page, so the book is framed again.
            frameBook(FetchBookProps.fromState(state ?: return))
        }
    }

    /**
     * Applies the change to the store's settings and dispatches the result; the screen follows
     * when the new state comes back.
     */
    private fun updateSettings(change: (ReaderSettings) -> ReaderSettings) {
        val settings = state?.reader?.settings ?: ReaderSettings.DEFAULT
        store.dispatch(ReaderActions.SetSettings(change(settings)))
    }

    override fun onThemeChanged(theme: ReaderTheme) = updateSettings { it.copy(theme = theme) }
    override fun onFontFamilyChanged(fontFamily: FontFamily) = updateSettings { it.copy(fontFamily = fontFamily) }
    override fun onChapterLinkSelected(chapterLink: ChapterLinks) = updateSettings { it.copy(fontSize = chapterLink) }
    override fun onTextAlignmentChanged(textAlignment: TextAlignment) = updateSettings { it.copy(textAlignment = textAlignment) }
    override fun onUseEditorStyleChanged(useEditorStyle: Boolean) = updateSettings { it.copy(useEditorStyle = useEditorStyle) }
    override fun onShowPageNumbersChanged(showPageNumbers: Boolean) = updateSettings { it.copy(showPageNumbers = showPageNumbers) }
    override fun onEnableChangePageWithVolumeChanged(enableChangePageWithVolume: Boolean) =
        updateSettings { it.copy(enableChangePageWithVolume = enableChangePageWithVolume) }
    override fun onLineSpacingChanged(value: Int) = updateSettings { it.copy(lineSpacing = value) }
    override fun onWordSpacingChanged(value: Int) = updateSettings { it.copy(wordSpacing = value) }
    override fun onLetterSpacingChanged(value: Int) = updateSettings { it.copy(letterSpacing = value) }
    override fun onMoreRequested() {
        store.dispatch(ReaderActions.HideSettingsPanel())
    }

    // endregion settings

    // region progress

    override fun onProgressScrubbed(progress: Double) {
        val count = pages?.size ?: return
        peekOverlay.visibility = View.VISIBLE
        // available is false for an empty book, whose label then reads page 1 of 0.
        peekOverlay.available = count > 0
        peekOverlay.label = getString(R.string.reader_page_of, pageForProgress(progress, count) + 1, count)
    }

    override fun onProgressCommitted(progress: Double) {
        // The overlay hides even when there are no pages.
        peekOverlay.visibility = View.GONE
        val count = pages?.size ?: return
        pages?.items?.getOrNull(pageForProgress(progress, count))?.let { navigator.navigateToPage(it) }
    }

    /**
     * e.g. progress 0.5 with 9 pages gives page index 4; with 0 or 1 pages the result is 0.
     */
    private fun pageForProgress(progress: Double, count: Int): Int =
        (progress * (count - 1)).toInt().coerceIn(0, maxOf(0, count - 1))

    // endregion progress

    companion object {
        private const val EXTRA_POSITION = "reader_position"
        private const val PING_INTERVAL_MILLIS = 60_000L
        private const val BASE_CHARS_PER_PAGE = 1400.0

        // The position travels through the intent as Gson JSON, written by start.
        private fun Intent.getReaderPosition(): ReaderPosition? =
            getStringExtra(EXTRA_POSITION)?.let { Gson().fromJson(it, ReaderPosition::class.java) }

        /** Opens the reader on form [formId], at [position] if given, in [readingContext] if given. */
        fun start(
            context: Context,
            formId: String,
            position: ReaderPosition? = null,
            readingContext: ReadingContext? = null,
        ) {
            val intent = Intent(context, ReaderActivity::class.java)
            intent.setFormId(formId)
            position?.let { intent.putExtra(EXTRA_POSITION, Gson().toJson(it, ReaderPosition::class.java)) }
            intent.setReadingContext(readingContext)
            // Starting an activity from a context that is not an activity needs
            // FLAG_ACTIVITY_NEW_TASK.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
