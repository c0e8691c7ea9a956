/*
 * A book cell view and two list-item models that all render one book from store state. Each path
 * turns AppState and CellData into Props through Props.create, then calls the companion's bindView
 * with the new and previous Props, so cover, title and author are rebound only when they change.
 * resetView clears the view when it is unbound or recycled. BookCell connects itself to the store
 * in bind and ends any earlier connection first. Clicks go to CellData.onClick, and form cells
 * with a container also get a menu that dispatches a remove-book confirmation.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import app.auth.AppComponent
import app.auth.AppDependencies
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.R
import com.garvira.android.extensions.createHideCallback
import com.garvira.android.extensions.emphasizedText
import com.garvira.android.extensions.loadUrlThumbnail
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.setEndDrawable
import com.garvira.android.extensions.setSelectableBackground
import com.garvira.android.extensions.toAcceptLanguage
import com.garvira.android.extensions.withUnderlinedPrefix
import com.garvira.android.features.reactions.EmojiLibrary
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Author
import com.garvira.android.models.Form
import com.garvira.android.models.FormSearchResult
import com.garvira.android.models.FormType
import com.garvira.android.models.Price
import com.garvira.android.models.SearchResultItem
import com.garvira.android.ui.base.SelectableListItem
import com.garvira.android.ui.base.StoreEpoxyModel
import com.garvira.android.ui.base.views.DownloadedBadge
import com.garvira.android.ui.createPopupWindow
import java.util.Locale

/**
 * Main book cell component with the following features:
 * - Preview image
 * - Book title and its authors
 * - Downloaded badge
 * - PC pill
 * - Open the form on click (if onClick is not set on the outside)
 */
class BookCell(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), AppComponent {
    /**
     * The live store connection for a standalone cell, or null while unbound; only one may exist,
     * or two renders would write to the same views.
     */
    private var storeSubscription: StoreConnection? = null

    init {
        inflate(context, R.layout.book_cell, this)
    }

    /**
     * Ends any earlier connection first, so rebinding with new data cannot keep rendering the old
     * data. Then it connects, with both lambdas capturing this call's data, and each render
     * receives the previous Props for diffing.
     */
    fun bind(owner: LifecycleOwner, data: BookCell.CellData) {
        storeSubscription?.terminate()
        storeSubscription = store.connect(
            owner = owner,
            mapStateToProps = { appState -> Props.create(appState, data) },
            render = { props, previousProps -> bindView(this, data, props, previousProps) }
        )
    }

    /**
     * Ending the connection before resetView stops a late render from refilling the cleared views.
     */
    fun unbind() {
        storeSubscription?.terminate()
        storeSubscription = null
        resetView(this)
    }

    /**
     * Cell data and its configuration. Displays different information depending on the type of data received.
     *
     * @property formId Form ID of a book to display
     * @property descriptionText The text to display as description. If not null, it is shown in the description section instead of the first author.
     * @property showDownloadIndicator The downloaded badge will be displayed (default: false)
     * @property hideChevron The chevron will not be displayed (default: false)
     * @property onClick A custom function that is triggered on click event. Defaults to opening the form; if null, the cell is not clickable.
     */
    sealed class CellData {
        abstract val formId: String

        abstract val descriptionText: CharSequence?

        abstract val showDownloadIndicator: Boolean

        abstract val hideChevron: Boolean

        /**
         * Declared in the sealed parent rather than in a constructor, so it is left out of the
         * subclasses' equals, hashCode, toString and copy. A copy starts again with
         * defaultOnClick, and list ids built from toString ignore it. Setting it to null makes
         * bindView remove the click listener's effect and the background.
         */
        var onClick: ((Context, String) -> Unit)? = BookCell.Companion::defaultOnClick

        /**
         * If [container] is set, the cell also renders a menu.
         */
        data class FormCellData(
            override val formId: String,
            override val descriptionText: CharSequence? = null,
            val container: CellTarget? = null,
            override val showDownloadIndicator: Boolean = false,
            override val hideChevron: Boolean = false
        ) : CellData()

        data class SearchResultCellData(
            val searchResult: SearchResultItem<FormSearchResult>,
            override val descriptionText: CharSequence? = null,
            override val showDownloadIndicator: Boolean = false,
            override val hideChevron: Boolean = false
        ) : CellData() {
            /**
             * Computed once, when the object is built, from the search result's id, so it is the
             * key used to look the form up in AppState.
             */
            override val formId: String = searchResult.id
        }
    }

    /**
     * Only used in [CellData]. Determines where the form associated with the cell is.
     */
    sealed class CellTarget {
        /**
         * Exactly one target type is held by a container, so showPopupMenu ends up with just one
         * of courseId or groupId.
         */
        data class Course(val courseId: String) : CellTarget()
        data class Group(val groupId: String) : CellTarget()
    }

    /**
     * A list model using the same book_cell layout. Its tag is the CellData itself, and state
     * mapping and rendering reuse Props.create and bindView.
     */
    class BookCellListItem(
        owner: LifecycleOwner,
        data: CellData
    ) : StoreEpoxyModel<Props>(owner, R.layout.book_cell) {
        override val tag = data

        init {
            // The id comes from the data's toString, which covers the data-class constructor
            // fields. Items with equal data share an id, and a different description text gives a
            // new one.
            id("BookCell", tag.toString())
        }

        /**
         * resetView runs before the base unbind, so a pending cover request is cancelled and every
         * field is cleared before the view is reused.
         */
        override fun unbind(view: View) {
            resetView(view)
            super.unbind(view)
        }

        override fun mapStateToProps(state: AppState): Props {
            return Props.create(state, tag)
        }

        override fun render(
            props: Props,
            previousProps: Props?,
            view: View
        ) {
            bindView(view, tag, props, previousProps)
        }
    }

    /**
     * Wraps a fresh BookCell inside a selectable row. Clicks are handled by the row through
     * onItemClick, not by the cell's own listener.
     */
    class SelectableBookCellListItem(
        owner: LifecycleOwner,
        data: CellData.FormCellData,
        isSelected: Boolean,
        isEnabled: Boolean = true
    ) : SelectableListItem<Props>(owner, isSelected, isEnabled) {
        init {
            id("SelectableBookCell", data.toString(), isSelected.toString(), isEnabled.toString())
        }

        override fun createContentView(context: Context): View {
            return BookCell(context)
        }

        /**
         * The caller's handler is saved before the copy below. The copy's onClick is set to null,
         * so bindView gives the inner cell no listener and no selectable background.
         */
        private val onClick = data.onClick
        override val tag = data.copy().apply {
            onClick = null
        }

        override fun onItemClick(context: Context) {
            onClick?.invoke(context, tag.formId)
        }

        override fun mapStateToProps(state: AppState): Props {
            // Passing isSelectable as true always turns the chevron off for selectable rows.
            return Props.create(state, tag, true)
        }

        override fun bindItem(props: Props, previousProps: Props?, view: View) {
            bindView(view, tag, props, previousProps)
        }
    }

    /**
     * A snapshot of what one cell shows. Fields that are null because the form is not loaded yet
     * make bindView show the title shimmer. canDelete controls whether the container menu button
     * is visible.
     */
    data class Props(
        val form: Form?,
        val coverUrl: String?,
        val title: String?,
        val authors: List<Author>?,
        val showChevron: Boolean,
        val isDownloaded: Boolean,
        val canDelete: Boolean
    ) {
        companion object BookCellPropsFactory {
            fun create(
                appState: AppState,
                data: CellData,
                isSelectable: Boolean = false
            ): Props {
                // Null when the form is not in the store yet.
                val form = appState.forms.objects[data.formId]

                // Example: a FormCellData with container Course("c1") is not alone, so it gets no
                // chevron. A SearchResultCellData casts to null, counts as alone, and shows the
                // chevron unless hideChevron is set.
                val showChevron = if (!isSelectable) {
                    val isAlone = (data as? CellData.FormCellData)?.container == null
                    isAlone && !data.hideChevron
                } else {
                    false
                }

                return when (data) {
                    is CellData.FormCellData -> {
                        // Counts as not downloaded whenever the form is missing from the store.
                        val isDownloaded = form?.id?.let { appState.isFormFullyDownloaded(it) } ?: false

                        // Check if the course the book is in is not archived
                        val courses = appState.courses.courses
                        // canDelete stays true unless the container is a course found in the store
                        // and marked archived. A Group container, or a course id missing from the
                        // map, gives null here, so the result is true.
                        val courseTarget = (data.container as? CellTarget.Course)?.courseId
                        val courseId = courseTarget?.let { courses[it] }
                        val isNotArchived = courseId?.archived != true
                        Props(
                            form,
                            form?.imageUrlOrDefault,
                            form?.title,
                            form?.authors,
                            showChevron,
                            isDownloaded,
                            isNotArchived
                        )
                    }
                    is CellData.SearchResultCellData -> {
                        // Cover, title and authors come from the search result, so they show even
                        // before the form itself is loaded. canDelete is false because the menu
                        // exists only for FormCellData.
                        val formSearchResult = data.searchResult.result
                        val isDownloaded = form?.id?.let { appState.isFormFullyDownloaded(it) } ?: false

                        Props(
                            form,
                            formSearchResult.imageUrlOrDefault,
                            formSearchResult.title,
                            formSearchResult.authors,
                            showChevron,
                            isDownloaded,
                            false
                        )
                    }
                }
            }
        }
    }

    /**
     * Binds and unbinds the views of [BookCell] cells.
     */
    companion object : AppComponent {

        /**
         * Maps a form's language code to a flag character, which is then resolved to a drawable
         * through EmojiLibrary.
         */
        private val flagEmojis = mapOf(
            "en" to "🇬🇧",
            "fr" to "🇫🇷",
            "es" to "🇪🇸",
            "de" to "🇩🇪"
        )

        /**
         * The default for CellData.onClick.
         */
        fun defaultOnClick(context: Context, formId: String) {
            // if onClick is not set on the ui, fallback to this.
            context.openBook(formId)
        }

        /**
         * Reset the view.
         * Note: You MUST clean everything up properly here - viewholders are recycled!
         */
        private fun resetView(view: View) {
            // Stopping the shimmer and cancelling the pending cover request before clearing the
            // image keeps a late load from landing on a recycled view.
            view.findViewById<ShimmerFrameLayout>(R.id.coverShimmer).stopShimmer()
            AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(R.id.coverView))
            view.findViewById<ImageView>(R.id.coverView).setImageResource(0)
            view.findViewById<ShimmerFrameLayout>(R.id.titleShimmer).stopShimmer()
            view.findViewById<ShimmerFrameLayout>(R.id.titleShimmer).visibility = View.GONE
            view.findViewById<TextView>(R.id.titleView).text = ""
            view.findViewById<TextView>(R.id.titleView).setEndDrawable(null)
            view.findViewById<TextView>(R.id.authorNameTextView).text = ""
            view.findViewById<TextView>(R.id.freeTextBadgeTextView).visibility = View.GONE
            view.findViewById<TextView>(R.id.freeTextBadgeTextView).text = ""
            view.findViewById<ImageView>(R.id.publisherCoinImage).visibility = View.GONE
            view.findViewById<ImageView>(R.id.flagImageView).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.menuButton).visibility = View.GONE
            view.findViewById<ImageButton>(R.id.menuButton).setOnClickListener(null)
            // The chevron goes back to its default, visible state. bindView sets the badge, the
            // audio icon and the chevron on every render, so they need no diff there.
            view.findViewById<ImageView>(R.id.rightArrowImageView).visibility = View.VISIBLE

            // unset user defined onClick
            view.setOnClickListener(null)
        }

        /**
         * Bind the view using [props], only updating what changed since [previousProps].
         * @see Props.BookCellPropsFactory.create
         */
        private fun bindView(
            view: View,
            data: CellData,
            props: Props,
            previousProps: Props?
        ) {
            // On the first bind previousProps is null, so any non-null URL counts as changed. If
            // both are null the branch is skipped, and the cover stays as resetView left it.
            if (props.coverUrl != previousProps?.coverUrl) {
                AppDependencies.requireUserSession().cancelRequest(view.findViewById<ImageView>(R.id.coverView))
                view.findViewById<ImageView>(R.id.coverView).setImageResource(0)

                if (props.coverUrl != null) {
                    view.findViewById<ShimmerFrameLayout>(R.id.coverShimmer).startShimmer()
                    // The shimmer keeps running until the callback from createHideCallback is
                    // invoked by the image load.
                    AppDependencies.requireUserSession().loadUrlThumbnail(props.coverUrl)
                        .into(view.findViewById<ImageView>(R.id.coverView), view.findViewById<ShimmerFrameLayout>(R.id.coverShimmer).createHideCallback())
                } else {
                    view.findViewById<ShimmerFrameLayout>(R.id.coverShimmer).stopShimmer()
                }
            }

            // Unlike the cover check, the first bind always enters here, so a missing title starts
            // the title shimmer even when previousProps is null.
            if (previousProps == null || props.title != previousProps.title) {
                if (props.title != null) {
                    view.findViewById<ShimmerFrameLayout>(R.id.titleShimmer).stopShimmer()
                    view.findViewById<ShimmerFrameLayout>(R.id.titleShimmer).visibility = View.GONE
                    view.findViewById<TextView>(R.id.titleView).text = emphasizedText(props.title)
                } else {
                    view.findViewById<ShimmerFrameLayout>(R.id.titleShimmer).visibility = View.VISIBLE
                    view.findViewById<ShimmerFrameLayout>(R.id.titleShimmer).startShimmer()
                    view.findViewById<TextView>(R.id.titleView).text = ""
                }
            }

            // Set on every render, so a change in download state always updates the badge.
            if (data.showDownloadIndicator) {
                val downloadedBadgeView = view.findViewById<DownloadedBadge>(R.id.downloadedBadgeWidget)
                downloadedBadgeView.updateDownloadState(props.isDownloaded, props.form)
                downloadedBadgeView.visibility = View.VISIBLE
            } else {
                view.findViewById<DownloadedBadge>(R.id.downloadedBadgeWidget).visibility = View.GONE
            }

            // A caller-supplied description overrides the author and is written on every render.
            // Otherwise the first author's name, with its underlined prefix, is written only when
            // the authors list changes; with no authors it is empty.
            if (data.descriptionText != null) {
                view.findViewById<TextView>(R.id.authorNameTextView).text = data.descriptionText
            } else if (props.authors != previousProps?.authors) {
                val authorText = props.authors?.firstOrNull()?.name?.let { withUnderlinedPrefix(it) } ?: ""
                view.findViewById<TextView>(R.id.authorNameTextView).text = authorText
            }

            val formCellItem = data as? CellData.FormCellData
            // The menu is wired only for cells with a container, and it is visible only when
            // canDelete holds. Other cells rely on resetView having hidden it. The listener is
            // replaced on each render.
            if (formCellItem?.container != null) {
                view.findViewById<ImageButton>(R.id.menuButton).run {
                    isVisible = props.canDelete
                    setOnClickListener {
                        showPopupMenu(formCellItem, view.findViewById<ImageButton>(R.id.menuButton))
                    }
                }
            }

            // These views are not diffed, so they are all hidden first on every render and then
            // shown again as the form requires.
            if (data is CellData.SearchResultCellData) {
                // Hide flag and Free badge by default and let props set it.
                view.findViewById<ImageView>(R.id.flagImageView).visibility = View.GONE
                view.findViewById<TextView>(R.id.freeTextBadgeTextView).visibility = View.GONE
                view.findViewById<ImageView>(R.id.publisherCoinImage).visibility = View.GONE

                props.form?.let { form ->
                    val language: String? = form.language
                    // A flag appears only when the form's language differs from the device
                    // locale's toAcceptLanguage value, is a key of flagEmojis, and resolves in
                    // EmojiLibrary. Example: "fr" on a device whose value differs shows the French
                    // flag.
                    if (language != null &&
                        language != Locale.getDefault().toAcceptLanguage()
                    ) {
                        val emoji = flagEmojis[language]?.let { EmojiLibrary.findByChar(it) }
                        if (emoji != null) {
                            view.findViewById<ImageView>(R.id.flagImageView).setImageResource(
                                emoji.getDrawableResId(view.context)
                            )
                            view.findViewById<ImageView>(R.id.flagImageView).visibility = View.VISIBLE
                        }
                    }

                    when {
                        // The order of the cases decides what shows. A free form gets the Free
                        // label even when it is also accessible. A form with no access shows the
                        // coin only if some price is PublisherCredits, and null prices count as
                        // none. Any other form is labelled Owned.
                        form.free -> {
                            view.findViewById<TextView>(R.id.freeTextBadgeTextView).text = view.context.getString(R.string.free)
                            view.findViewById<TextView>(R.id.freeTextBadgeTextView).visibility = View.VISIBLE
                        }
                        !form.access -> {
                            if ((form.prices ?: listOf()).any { it is Price.Store.PublisherCredits }) {
                                view.findViewById<ImageView>(R.id.publisherCoinImage).visibility = View.VISIBLE
                            }
                        }
                        else -> {
                            view.findViewById<TextView>(R.id.freeTextBadgeTextView).text = view.context.getString(R.string.owned)
                            view.findViewById<TextView>(R.id.freeTextBadgeTextView).visibility = View.VISIBLE
                        }
                    }

                    // Set on every render, including to null, so a reused view does not keep the
                    // audio drawable from another form.
                    view.findViewById<TextView>(R.id.titleView)
                        .setEndDrawable(
                            if (form.formType == FormType.AUDIO) {
                                ContextCompat.getDrawable(view.context, R.drawable.ic_audio)
                            } else {
                                null
                            }
                        )
                }
            }

            if (props.showChevron) {
                view.findViewById<ImageView>(R.id.rightArrowImageView).visibility = View.VISIBLE
            } else {
                view.findViewById<ImageView>(R.id.rightArrowImageView).visibility = View.GONE
            }

            // The listener reads data.onClick when the click happens, so a later change to that
            // var takes effect without rebinding. With no handler, the background is removed so
            // the cell does not look clickable.
            if (data.onClick != null) {
                view.setOnClickListener { data.onClick?.invoke(view.context, data.formId) }
                view.setSelectableBackground()
            } else {
                view.setBackgroundResource(0)
            }

            // Applies to every cell type; with no form loaded the icon is hidden.
            view.findViewById<ImageView>(R.id.audio_icon)
                .isVisible = props.form?.formType == FormType.AUDIO
        }

        /**
         * Show a popup menu of the book. The popup menu allows the book to be removed from its container.
         *
         * @param data The [CellData.FormCellData] associated with the cell
         * @param view The view of the cell the popup is anchored to
         */
        private fun showPopupMenu(data: CellData.FormCellData, view: View) {
            // Throws IllegalStateException if there is no container. The only caller is the menu
            // listener, which bindView sets only when the container is non-null.
            val cellTargetData = checkNotNull(data.container)
            val menuItem = CellView.CellData(
                startIconResId = R.drawable.ic_delete,
                titleResId = R.string.remove_book
            )
            // Only a confirmation dialog is requested here; the removal itself happens elsewhere.
            // Since the container is exactly one subtype, one of groupId or courseId is non-null
            // and the other is null.
            menuItem.onClickAction = {
                store.dispatch(
                    FeedbackAction.ShowRemoveBookConfirmationDialog(
                        formId = data.formId,
                        // only one should be present
                        groupId = (cellTargetData as? CellTarget.Group)?.groupId,
                        courseId = (cellTargetData as? CellTarget.Course)?.courseId
                    )
                )
            }
            // A popup anchored to the menu button, holding only the remove item.
            val item = createPopupWindow(
                anchorView = view,
                data = listOf(menuItem)
            )

            item.show()
        }
    }
}
