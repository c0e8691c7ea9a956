/*
 * Renders one annotation from the app store: author link, text or audio content, timestamp,
 * privacy control, an actions menu and replies. It works either as a standalone FrameLayout
 * (AnnotationView) or as an Epoxy list item (AnnotationItem), and both delegate to the same
 * companion helpers. setUpViews runs once per inflated view, and bindMode sets layout visibility
 * from the display mode. After that, bindProps runs on every store change and compares against the
 * previous Props so unchanged parts are skipped. clearViews undoes listeners, image loads and
 * pending Handler callbacks, including transcript retries, so a recycled view carries nothing
 * over.
 */
package com.garvira.android.components

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView

import com.garvira.android.R
import com.garvira.android.extensions.findAppCompatActivity
import com.garvira.android.extensions.isLocalId
import com.garvira.android.extensions.linkifyContent
import com.garvira.android.extensions.openQuote
import com.garvira.android.extensions.openUser
import com.garvira.android.extensions.setMenuItemsVisibility
import com.garvira.android.features.quote.QuoteFragment
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AnnotationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Acl
import com.garvira.android.models.Annotation
import com.garvira.android.models.AnnotationReply
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.UserContent
import com.garvira.android.models.UserReport
import com.garvira.android.ui.AudioView
import com.garvira.android.ui.EmbedContent
import com.garvira.android.ui.FormDialogFragment
import com.garvira.android.ui.GarviraTextView
import com.garvira.android.ui.base.StoreEpoxyModel
import com.google.android.material.button.MaterialButton

import app.auth.AppComponent
import app.auth.AppDependencies
import app.auth.RichTextSpanProvider

import de.hdodenhof.circleimageview.CircleImageView

import app.formatting.parseRichText

import images.ImageUrls

import java.text.DateFormat

import tw.geothings.rekotlin.StoreType

/**
 * Standalone host: call bind for each AnnotationData and unbind before the view is reused or
 * detached, so store updates stop writing into it.
 */
class AnnotationView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Identifies which annotation to show and how. When userReport.contentId equals annotationId,
     * the annotation is drawn as reported (orange avatar ring, text and author link).
     */
    data class AnnotationData(
        val annotationId: String,
        val sessionId: String?,
        val userReport: UserReport? = null,
        val displayMode: DisplayMode
    ) {
        /**
         * These callbacks are declared in the class body, not the constructor, so equals, hashCode
         * and toString ignore them. Two AnnotationData values with the same fields but different callbacks
         * compare equal, and the item id built from toString stays stable.
         */
        var onReply: (() -> Unit)? = null
        var onEdit: ((text: String) -> Unit)? = null
        var onDelete: (() -> Unit)? = null
    }

    /**
     * FULL shows the avatar spacer, privacy indicator, reply button and reply list. SUMMARY hides
     * those and makes the whole view open the quote. SHORT also hides the timestamp and menu.
     */
    enum class DisplayMode {
        FULL,
        SUMMARY,
        SHORT
    }

    /**
     * At most one live store connection per view; bind replaces it and unbind drops it.
     */
    private var subscription: StoreConnection? = null

    init {
        // Inflates into this FrameLayout, so the child ids below resolve on this.
        inflate(context, R.layout.annotation_view, this)
        setUpViews(this)
    }

    /**
     * Carries delayed transcript retry callbacks; clearViews removes everything posted here.
     */
    private val handler = Handler()

    /**
     * The old connection is terminated first; otherwise its render callback would keep running
     * bindProps with the previous AnnotationData against this same view.
     */
    fun bind(owner: LifecycleOwner, data: AnnotationData) {
        subscription?.terminate()
        subscription = connect(
            store,
            owner,
            { state: AppState -> Props.create(state, data) },
            { props: Props, prevProps: Props? ->
                bindProps(this, props, prevProps, data, owner, handler)
            }
        )
        // bindMode sets baseline visibility only. Whenever bindProps runs afterwards, its offline
        // and archived rules for reply and privacy replace these values.
        bindMode(this, data)
    }

    fun unbind() {
        subscription?.terminate()
        subscription = null
        // Resets listeners, image loads and pending retries so the next bind starts from a blank
        // view.
        clearViews(this, handler)
    }

    /**
     * Snapshot derived from AppState; data-class equality on its fields is what bindProps uses to
     * skip unchanged parts.
     */
    data class Props(
        val annotation: Annotation?,
        val replies: List<AnnotationReply>?,
        val privacyIndicatorProps: PrivacyIndicator.Props?,
        val isOffline: Boolean,
        val isArchived: Boolean
    ) {
        companion object {
            /**
             * Looks up annotation and replies by annotationId. isArchived falls back to false when
             * the annotation is missing, it has no acl, or the course is not in state, so an
             * unknown course never hides the reply button.
             */
            fun create(state: AppState, data: AnnotationData): Props {
                val annotation = state.annotations.annotations.get(data.annotationId)
                return Props(
                    annotation,
                    state.annotations.replies.get(data.annotationId),
                    PrivacyIndicator.Props.create(state, annotation?.acl),
                    state.ui.isOffline,
                    state.courses.courses.get(annotation?.acl?.courseId)?.archived ?: false
                )
            }
        }
    }

    /**
     * Epoxy model variant; the same layout and helpers as AnnotationView, with lifecycle driven by
     * Epoxy's bind and unbind.
     */
    class AnnotationItem(
        owner: LifecycleOwner,
        private val data: AnnotationData
    ) :
        StoreEpoxyModel<Props>(owner, R.layout.annotation_view) {

        init {
            // All four constructor fields feed the id, so the same annotation in a different
            // display mode or with a different report gets a distinct model id.
            id("AnnotationItem", data.toString())
        }

        /**
         * One Handler per model, so clearing it in unbind only cancels this item's transcript
         * retries.
         */
        private val handler = Handler()

        override fun mapStateToProps(state: AppState) =
            Props.create(state, data)

        override fun render(props: Props, prevProps: Props?, view: View) {
            bindProps(view, props, prevProps, data, owner, handler)
        }

        override fun bind(view: View) {
            super.bind(view)
            bindMode(view, data)
            // Each bind requests the annotation and its replies, so a freshly shown item refreshes
            // even when the store already holds them.
            store.dispatch(AnnotationsRequests.Fetch(data.annotationId))
            store.dispatch(AnnotationsRequests.FetchAnnotationReplies(data.annotationId))
        }

        override fun onViewInflated(v: View) {
            super.onViewInflated(v)
            // Runs once per inflated view, not on every bind.
            setUpViews(v)
        }

        override fun unbind(holder: View) {
            // Clears before super.unbind so listeners and pending retries are gone before the view
            // returns to the pool.
            clearViews(holder, handler)
            super.unbind(holder)
        }

        /**
         * Exposes the AnnotationData, callbacks included, as the model's tag.
         */
        override val tag: Any?
            get() = data
    }

    /**
     * Styles the author name link orange when the annotation is reported, otherwise with the
     * accent color.
     */
    class AuthorLinkSpanProvider(
        context: Context,
        private val userId: String,
        private val isReported: Boolean
    ) : RichTextSpanProvider(context) {

        override val textColor: Int = ContextCompat.getColor(
            context,
            if (isReported) R.color.orange500 else R.color.accentColor
        )

        override val onLinkClicked: (String) -> Unit
            get() = { linkId ->
                if (linkId == "user") {
                    // The author markup built in bindProps uses link id "user", so tapping the
                    // name opens userId's profile.
                    context.openUser(userId)
                } else {
                    super.onLinkClicked
                }
            }
    }

    /**
     * Binds an annotation id to a Handler and store so the FetchTranscript request can be handed
     * retry as its callback.
     */
    private data class TranscriptFetcher(
        private val id: String,
        private val handler: Handler,
        private val store: StoreType<AppState>
    ) {
        // Fetches the transcript again after a delay
        fun retry() {
            handler.postDelayed({
                // Passing ::retry again re-arms the same callback, so each retry schedules the
                // next one until clearViews removes the Handler's callbacks.
                store.dispatch(AnnotationsRequests.FetchTranscript(id, ::retry))
            }, RETRY_INTERVAL)
        }
    }

    companion object : AppComponent {
        /**
         * postDelayed takes milliseconds, so retries are spaced 10000 ms, i.e. ten seconds, apart.
         */
        private const val RETRY_INTERVAL: Long = 10000

        private fun setUpViews(view: View) {
            with(view.findViewById<PrivacyIndicator>(R.id.privacyIndicator)) {
                selectorTitle = view.context.getString(R.string.privacy_indicator_option_title)
            }
            with(view.findViewById<GarviraTextView>(R.id.tvText)) {
                // LinkMovementMethod makes the clickable spans (author link and linkified content)
                // respond to taps.
                movementMethod = LinkMovementMethod.getInstance()
            }
        }

        private fun bindMode(view: View, data: AnnotationData) {
            view.findViewById<MaterialButton>(R.id.reply).setOnClickListener {
                data.onReply?.invoke()
            }

            // Reset to visible because SHORT hides both and the same view may be rebound in
            // another mode.
            view.findViewById<TextView>(R.id.timestamp).visibility = View.VISIBLE
            view.findViewById<ImageButton>(R.id.menu).visibility = View.VISIBLE
            when (data.displayMode) {
                DisplayMode.FULL -> {
                    view.findViewById<Space>(R.id.spaceImgAvatar).visibility = View.VISIBLE
                    view.findViewById<ImageView>(R.id.imgAvatar).visibility = View.VISIBLE
                    // annotationId is non-null, so this equality can only hold when userReport is
                    // non-null; that is what the !! below rely on.
                    if (data.annotationId == data.userReport?.contentId) {
                        view.findViewById<ImageView>(R.id.imgAvatar).setBackgroundResource(R.drawable.role_orange)
                        view.findViewById<GarviraTextView>(R.id.tvText).setTextColor(ContextCompat.getColor(view.context, R.color.orange500))
                        // Shows the report date in short locale format and the reporter's name, or
                        // an empty string when there is no author.
                        view.findViewById<TextView>(R.id.userName).text = view.context.getString(R.string.annotation__report_status,
                            DateFormat.getDateInstance(DateFormat.SHORT).format(data.userReport!!.created.date),
                            data.userReport!!.author?.name?.toString() ?: "")
                        view.findViewById<TextView>(R.id.userName).visibility = View.VISIBLE

                    } else {
                        view.findViewById<ImageView>(R.id.imgAvatar).setBackgroundResource(R.drawable.role_none)
                        view.findViewById<GarviraTextView>(R.id.tvText).setTextColor(ContextCompat.getColor(view.context, R.color.textPrimary))
                        view.findViewById<TextView>(R.id.userName).visibility = View.GONE
                    }
                    view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).visibility = View.VISIBLE
                    view.findViewById<MaterialButton>(R.id.reply).visibility = View.VISIBLE
                    view.findViewById<RecyclerView>(R.id.rvReplies).visibility = View.VISIBLE
                }
                DisplayMode.SUMMARY -> {
                    view.findViewById<Space>(R.id.spaceImgAvatar).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.imgAvatar).visibility = View.VISIBLE
                    view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).visibility = View.GONE
                    view.findViewById<MaterialButton>(R.id.reply).visibility = View.GONE
                    view.findViewById<RecyclerView>(R.id.rvReplies).visibility = View.GONE
                }
                DisplayMode.SHORT -> {
                    view.findViewById<Space>(R.id.spaceImgAvatar).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.imgAvatar).visibility = View.VISIBLE
                    view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).visibility = View.GONE
                    view.findViewById<MaterialButton>(R.id.reply).visibility = View.GONE
                    view.findViewById<RecyclerView>(R.id.rvReplies).visibility = View.GONE
                    // SHORT mode also hides the timestamp and the menu; the other modes keep them
                    // visible as set above.
                    view.findViewById<TextView>(R.id.timestamp).visibility = View.GONE
                    view.findViewById<ImageButton>(R.id.menu).visibility = View.GONE
                }
            }

            // Example: a FULL annotation with a local id is still pending, so reply and privacy
            // are hidden here even though the FULL branch showed them.
            view.findViewById<MaterialButton>(R.id.reply).visibility =
                if (!data.annotationId.isLocalId() && data.displayMode != DisplayMode.SHORT) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).visibility =
                if (!data.annotationId.isLocalId() && data.displayMode != DisplayMode.SHORT) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            // Each separator follows its control's final visibility, so no dangling separator
            // remains next to a hidden button.
            view.findViewById<TextView>(R.id.replySeparator).visibility =
                if (view.findViewById<MaterialButton>(R.id.reply).visibility == View.VISIBLE) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            view.findViewById<TextView>(R.id.privacyIndicatorSeparator).visibility =
                if (view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).visibility == View.VISIBLE) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }

        /**
         * Applies Props to a view. Each section compares with prevProps where possible so repeated
         * store updates avoid reloading images or rebuilding text.
         */
        private fun bindProps(
            view: View,
            props: Props,
            prevProps: Props?,
            data: AnnotationData,
            owner: LifecycleOwner,
            handler: Handler
        ) {
            val annotation = props.annotation
            // Views are cleared only when an annotation disappears; a first render with no
            // annotation leaves the view untouched and waits for the fetch.
            if (annotation == null) {
                if (prevProps?.annotation != null) {
                    clearViews(view, handler)
                }
                return
            }

            if (data.displayMode == DisplayMode.SUMMARY) {
                // The quote opens inside the annotation's course when its acl names one, otherwise
                // with no reading context.
                view.setOnClickListener {
                    view.context.openQuote(
                        QuoteFragment.Origin.Feed,
                        annotation.quoteId,
                        readingContext = annotation.acl?.courseId?.let { ReadingContext.Course(it) }
                    )
                }
            }

            // Author name is written as rich-text link markup so parseRichText produces a span
            // whose link id "user" AuthorLinkSpanProvider handles.
            val rawAuthorName = "{{link:user:${annotation.user.name}}}"
            val authorName = rawAuthorName.parseRichText(
                AuthorLinkSpanProvider(
                    view.context,
                    annotation.user.id,
                    data.annotationId == data.userReport?.contentId
                )
            )

            if (props.privacyIndicatorProps != prevProps?.privacyIndicatorProps) {
                view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).updateProps(props.privacyIndicatorProps)
            }

            // A new avatar image first drops any layout listener still waiting from an earlier
            // bind, found via the view's tag, so a stale image can't load later.
            if (annotation.user.image != prevProps?.annotation?.user?.image) {
                with(view.findViewById<CircleImageView>(R.id.userAvatar)) {
                    (getTag(R.id.userAvatar) as? View.OnLayoutChangeListener)?.let { removeOnLayoutChangeListener(it) }
                    setTag(R.id.userAvatar, null)
                }
                val image = annotation.user.image
                if (image != null) {
                    // The resized URL needs the real width, so loading waits for layout unless the
                    // avatar is already measured and no layout is pending.
                    if (view.findViewById<CircleImageView>(R.id.userAvatar).width > 0 &&
                        view.findViewById<CircleImageView>(R.id.userAvatar).height > 0 &&
                        !view.findViewById<CircleImageView>(R.id.userAvatar).isLayoutRequested
                    ) {
                        AppDependencies.imageLoader()
                            .load(
                                ImageUrls.resize(
                                    annotation.user.image,
                                    view.findViewById<CircleImageView>(R.id.userAvatar).width
                                )
                            )
                            .into(view.findViewById<CircleImageView>(R.id.userAvatar))
                    } else {
                        // Loads the avatar once the view has been measured
                        val avatarLayoutListener = object : View.OnLayoutChangeListener {
                            override fun onLayoutChange(
                                v: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                            ) {
                                // Removes itself so it loads once, and clears the tag so
                                // clearViews won't try to remove it again.
                                v.removeOnLayoutChangeListener(this)
                                v.setTag(R.id.userAvatar, null)
                                AppDependencies.imageLoader()
                                    .load(
                                        ImageUrls.resize(
                                            annotation.user.image,
                                            view.findViewById<CircleImageView>(R.id.userAvatar).width
                                        )
                                    )
                                    .into(view.findViewById<CircleImageView>(R.id.userAvatar))
                            }
                        }
                        view.findViewById<CircleImageView>(R.id.userAvatar).setTag(R.id.userAvatar, avatarLayoutListener)
                        view.findViewById<CircleImageView>(R.id.userAvatar).addOnLayoutChangeListener(avatarLayoutListener)
                    }
                } else {
                    // Only when an image was shown before and is now gone: cancel any load and
                    // blank the avatar.
                    if (prevProps?.annotation?.user?.image != null) {
                        AppDependencies.imageLoader().cancelRequest(view.findViewById<CircleImageView>(R.id.userAvatar))
                        view.findViewById<CircleImageView>(R.id.userAvatar).setImageResource(0)
                    }
                }
            }

            view.findViewById<CircleImageView>(R.id.userAvatar).setOnClickListener {
                view.context.openUser(annotation.user.id)
            }

            // tvText, embed and audio are rebuilt only when content differs from the previous
            // content; the author name is part of that text, so it is refreshed on the same
            // condition.
            when (annotation.content) {
                prevProps?.annotation?.content -> {
                    // Do nothing
                }
                else -> when (val content = annotation.content) {
                    is UserContent.Text -> {
                        // Text is built as author link, a space, then linkified content in one
                        // spannable; audio and transcript views are hidden since this is text.
                        view.findViewById<GarviraTextView>(R.id.tvText).text = SpannableStringBuilder()
                            .append(authorName)
                            .append(' ')
                            .append(content.value.linkifyContent(view.context))
                        view.findViewById<EmbedContent>(R.id.embedContent).bindContent(content.value)
                        view.findViewById<AudioView>(R.id.audioView).visibility = View.GONE
                        view.findViewById<MaterialButton>(R.id.btnViewTranscript).visibility = View.GONE
                        view.findViewById<TextView>(R.id.tvTranscript).visibility = View.GONE
                    }
                    is UserContent.Audio -> {
                        // Audio shows only the author name as text. While processing, a button
                        // lets the user request the transcript; otherwise any ready transcript is
                        // bound.
                        view.findViewById<GarviraTextView>(R.id.tvText).text = authorName
                        view.findViewById<AudioView>(R.id.audioView).bindUserAudio(content)

                        if (content.isProcessing) {
                            showTranscriptButton(view, annotation.id, handler)
                        } else {
                            bindTranscript(view, content.transcript)
                        }

                        view.findViewById<EmbedContent>(R.id.embedContent).visibility = View.GONE
                    }
                    is UserContent.Unknown -> {
                        // Nothing to display
                    }
                }
            }

            if (annotation.created != prevProps?.annotation?.created) {
                // The elapsed-time string is set only when the created time changes, not on every
                // store update.
                view.findViewById<TextView>(R.id.timestamp).text = annotation.created.elapsedTimeString
            }

            view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).listener = object : PrivacyIndicator.Listener {
                override fun onAclChanged(acl: Acl) {
                    // Only ACLs with a value are sent; a null value dispatches nothing.
                    acl.value?.let {
                        store.dispatch(
                            AnnotationsRequests.UpdateAnnotationPrivacy(annotation.id, it)
                        )
                    }
                }
            }

            view.findViewById<ImageButton>(R.id.menu).setOnClickListener {
                with(PopupMenu(view.context, view.findViewById<ImageButton>(R.id.menu))) {
                    inflate(R.menu.annotation_options)
                    // Menu items are shown according to the annotation's permissions and whether
                    // it is audio.
                    menu.setMenuItemsVisibility(
                        annotation.acl?.can,
                        annotation.content is UserContent.Audio
                    )
                    setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.actionEdit -> {
                                showEditDialog(annotation, view.context)
                                true
                            }
                            R.id.actionDelete -> {
                                showDeleteDialog(data, view.context)
                                true
                            }
                            R.id.report -> {
                                store.dispatch(
                                    FeedbackAction.ShowReportContentDialog(
                                        FeedbackAction.ShowReportContentDialog.Target.Annotation(annotation.id)
                                    )
                                )
                                true
                            }
                            else -> {
                                false
                            }
                        }
                    }
                    show()
                }
            }

            // Replies are built only in FULL mode and only when the list changed; a null list
            // renders as empty. A new controller and adapter replace the old ones each time.
            if (data.displayMode == DisplayMode.FULL && props.replies != prevProps?.replies) {
                val replies = props.replies ?: listOf()
                ReplyItem.EpoxyController(
                    owner,
                    replies,
                    data.sessionId,
                    data.userReport,
                    data.onEdit
                ).run {
                    view.findViewById<RecyclerView>(R.id.rvReplies).adapter = adapter
                    requestModelBuild()
                }
            }

            // Half opacity marks an annotation that still has a local id.
            view.alpha = if (annotation.id.isLocalId()) {
                0.5f
            } else {
                1f
            }

            // Avatar ring priority is reported, then teacher, then none in FULL. A non-teacher in
            // SUMMARY or SHORT keeps whatever bindMode set.
            if (data.annotationId == data.userReport?.contentId) {
                view.findViewById<ImageView>(R.id.imgAvatar).setBackgroundResource(R.drawable.role_orange)
            } else if (annotation.user.accountType === AccountType.TEACHER) {
                view.findViewById<ImageView>(R.id.imgAvatar).setBackgroundResource(R.drawable.role_green)
            } else if (data.displayMode == DisplayMode.FULL) {
                view.findViewById<ImageView>(R.id.imgAvatar).setBackgroundResource(R.drawable.role_none)
            }

            // Overrides bindMode's value. Example: offline or archived course hides reply;
            // archived alone still leaves privacy visible.
            view.findViewById<MaterialButton>(R.id.reply).visibility =
                if (props.isOffline || props.isArchived || data.displayMode == DisplayMode.SHORT) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

            view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).visibility =
                if (props.isOffline || data.displayMode == DisplayMode.SHORT) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

            view.findViewById<TextView>(R.id.replySeparator).visibility =
                if (view.findViewById<MaterialButton>(R.id.reply).visibility == View.VISIBLE) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

            view.findViewById<TextView>(R.id.privacyIndicatorSeparator).visibility =
                if (view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).visibility == View.VISIBLE) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
        }

        /**
         * Inverse of bindProps: stops image loads, pending layout listener, click listeners,
         * adapters, audio, embed loading and posted retries.
         */
        private fun clearViews(view: View, handler: Handler) {
            with(view.findViewById<CircleImageView>(R.id.userAvatar)) {
                AppDependencies.imageLoader().cancelRequest(this)
                (getTag(R.id.userAvatar) as? View.OnLayoutChangeListener)?.let { removeOnLayoutChangeListener(it) }
                setTag(R.id.userAvatar, null)
                setImageResource(0)
            }
            view.findViewById<CircleImageView>(R.id.userAvatar).setOnClickListener(null)
            view.findViewById<ImageButton>(R.id.menu).setOnClickListener(null)
            view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).updateProps(null)
            view.findViewById<PrivacyIndicator>(R.id.privacyIndicator).listener = null
            view.findViewById<MaterialButton>(R.id.reply).setOnClickListener(null)
            view.findViewById<RecyclerView>(R.id.rvReplies).adapter = null
            view.setOnClickListener(null)
            view.findViewById<AudioView>(R.id.audioView).reset()
            view.findViewById<EmbedContent>(R.id.embedContent).cancelLoad()
            // A null token removes every callback and message on this Handler, including all
            // pending TranscriptFetcher retries.
            handler.removeCallbacksAndMessages(null)
        }

        private fun showEditDialog(annotation: Annotation, context: Context) {
            // Without an AppCompat activity reachable from the context, no dialog is shown.
            context.findAppCompatActivity()?.supportFragmentManager?.let { fm ->
                FormDialogFragment.FormDialogBuilder().run {
                    // Text parts are joined without separators; audio content gives null input
                    // text.
                    val text = (annotation.content as? UserContent.Text)?.value?.joinToString(
                        separator = "",
                        transform = { it.text }
                    )
                    setInputText(text)
                    setType(FormField.InputType.TEXT_MULTILINE)
                    setButtonTextResId(android.R.string.ok)
                    setAllowMentions(true)
                    build().apply {
                        setOnSubmit {
                            // Blank submissions are ignored, so editing cannot empty an
                            // annotation.
                            if (it.isNotBlank()) {
                                store.dispatch(
                                    AnnotationsRequests.UpdateAnnotationText(annotation.id, it)
                                )
                            }
                        }
                        show(fm, null)
                    }
                }
            }
        }

        private fun showDeleteDialog(data: AnnotationData, context: Context) {
            with(AlertDialog.Builder(context)) {
                setMessage(context.getString(R.string.annotation_delete_confirmation))
                // Both buttons share one listener; only the positive button triggers onDelete.
                val onClick = DialogInterface.OnClickListener { _, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        data.onDelete?.invoke()
                    }
                }
                setPositiveButton(context.getString(android.R.string.yes), onClick)
                setNeutralButton(context.getString(android.R.string.cancel), onClick)
                // Not cancelable, so the dialog closes only through one of its two buttons.
                setCancelable(false)
                create().show()
            }
        }

        /**
         * The tap shows a preparing state and starts a fetch whose retry callback keeps polling
         * through transcriptHandler.
         */
        private fun showTranscriptButton(view: View, id: String, transcriptHandler: Handler) {
            view.findViewById<MaterialButton>(R.id.btnViewTranscript).visibility = View.VISIBLE
            view.findViewById<MaterialButton>(R.id.btnViewTranscript).setOnClickListener { v: View ->
                view.findViewById<MaterialButton>(R.id.btnViewTranscript).text =
                    v.resources.getString(R.string.transcript_preparing)
                view.findViewById<ProgressBar>(R.id.progressTranscript).visibility = View.VISIBLE
                val fetcher = TranscriptFetcher(id, transcriptHandler, store)
                store.dispatch(AnnotationsRequests.FetchTranscript(id, fetcher::retry))
            }
        }

        /**
         * A null transcript hides the button, spinner and text. Otherwise the spinner stops and
         * the button toggles a transcript that starts hidden.
         */
        private fun bindTranscript(view: View, transcript: String?) {
            if (transcript == null) {
                view.findViewById<MaterialButton>(R.id.btnViewTranscript).visibility = View.GONE
                view.findViewById<MaterialButton>(R.id.btnViewTranscript).setOnClickListener(null)
                view.findViewById<TextView>(R.id.tvTranscript).visibility = View.GONE
                view.findViewById<ProgressBar>(R.id.progressTranscript).visibility = View.GONE
            } else {
                view.findViewById<ProgressBar>(R.id.progressTranscript).visibility = View.GONE

                view.findViewById<MaterialButton>(R.id.btnViewTranscript).visibility = View.VISIBLE
                view.findViewById<MaterialButton>(R.id.btnViewTranscript).text =
                    view.context.getString(R.string.transcript_view_text)
                view.findViewById<TextView>(R.id.tvTranscript).text = transcript
                view.findViewById<TextView>(R.id.tvTranscript).visibility = View.GONE
                // Toggles the transcript's visibility and swaps the button label between view and
                // hide.
                view.findViewById<MaterialButton>(R.id.btnViewTranscript).setOnClickListener { v ->
                    if (view.findViewById<TextView>(R.id.tvTranscript).visibility == View.VISIBLE) {
                        view.findViewById<TextView>(R.id.tvTranscript).visibility = View.GONE
                        view.findViewById<MaterialButton>(R.id.btnViewTranscript).text =
                            v.context.getString(R.string.transcript_view_text)
                    } else {
                        view.findViewById<TextView>(R.id.tvTranscript).visibility = View.VISIBLE
                        view.findViewById<MaterialButton>(R.id.btnViewTranscript).text =
                            v.context.getString(R.string.transcript_hide)
                    }
                }
            }
        }
    }
}
