/*
 * Shows one form's page, with its About and Reviews tabs sharing a single RecyclerView.
 * onViewCreated wires the toolbar menu, the buy handler and the tabs, and onStart dispatches the
 * form, readers and recommendations fetches. render fills the header from the store on each props
 * change and fetches the first author's data once per author. showTab swaps the adapter between
 * two lazily built controllers, which onDestroyView drops with the view so the next view builds
 * new ones. The Reviews controller needs the book id from the fetched form, so it may only appear
 * on a later render.
 */
package com.garvira.android.features.book

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppDependencies
import app.resources.LayoutIds
import app.resources.ResourceMenus
import app.resources.StringIds
import app.resources.ViewIds
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.AddBookAffordance
import com.garvira.android.components.BookPricingWidget
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.ReadBookAffordance
import com.garvira.android.components.ReviewCell
import com.garvira.android.components.ReviewCellMode
import com.garvira.android.components.ReviewData
import com.garvira.android.extensions.formatAuthors
import com.garvira.android.extensions.loadUrlThumbnail
import com.garvira.android.extensions.openRedeemMediumEmployee
import com.garvira.android.extensions.openRedeemPublisherCredits
import com.garvira.android.extensions.openRedeemSimonSchuster
import com.garvira.android.extensions.putStringArgument
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.flux.actions.AuthorActions
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Form
import com.garvira.android.models.Price
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BasePagedEpoxyController
import com.garvira.android.ui.base.PagedListings
import com.garvira.android.ui.base.StoreFragment
import com.google.android.material.tabs.TabLayout

/**
 * The book page: cover, title and authors, the read and add-to-shelf buttons, the prices, and the
 * About and Reviews tabs. The toolbar's menu opens the book's action sheet.
 */
class BookFragment : StoreFragment<BookFragment.Props>(LayoutIds.fragmentBook) {

    /**
     * render compares Tab ordinals with the TabLayout's selected position, so tabs must be added
     * in values() order, as onViewCreated does.
     */
    enum class Tab(@StringRes val titleRes: Int) {
        ABOUT(StringIds.bookTabAbout),
        REVIEWS(StringIds.bookTabReviews),
        ;

        /** Fixed English names sent with analytics. */
        val label: String
            get() = when (this) {
                ABOUT -> "About"
                REVIEWS -> "Reviews"
            }
    }

    data class Props(
        val form: Form?,
        val accountType: AccountType?,
        val credits: Map<String, Int>?,
        val addBookProps: AddBookAffordance.Props,
    )

    /**
     * Throws an IllegalStateException when the arguments carry no form id.
     */
    private val formId: String
        get() = checkNotNull(requireArguments().getString(FORM_ID))

    private var aboutController: BookAboutEpoxyController? = null
    private var reviewsController: ReviewsEpoxyController? = null
    /**
     * Author whose data render last fetched, so the fetches go out once per author rather than on
     * every render.
     */
    private var fetchedAuthorId: String? = null

    /**
     * Looked up on each access, so it works only while the fragment has a view.
     */
    private val recyclerView: RecyclerView
        get() = requireView().findViewById(ViewIds.recyclerView)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Toolbar>(ViewIds.toolbar).apply {
            setToolbarBackNavigation(this@BookFragment)
            inflateMenu(ResourceMenus.bookMenu)
            setOnMenuItemClickListener {
                // The sheet gets the form id in its arguments, and a new sheet is shown on each
                // menu tap.
                BookMenuBottomSheetFragment()
                    .apply { arguments = Bundle().apply { putStringArgument(formId) } }
                    .show(childFragmentManager, "BookMenu")
                true
            }
        }
        view.findViewById<BookPricingWidget>(ViewIds.bookPricing).onBuyClicked = { context, price ->
            when (price) {
                is Price.Store.PublisherCredits -> context.openRedeemPublisherCredits(formId, price)
                is Price.Store.SimonSchuster -> context.openRedeemSimonSchuster(formId, price)
                is Price.Store.MediumEmployee -> context.openRedeemMediumEmployee(formId, price)
                // Card prices have no purchase here.
                else -> {}
            }
        }
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(view.context)

        val tabs = view.findViewById<TabLayout>(ViewIds.tabs)
        // Falls back to About when the tab argument is missing or not a Tab, as when argsFor is
        // given no tab.
        val initialTab = requireArguments().getSerializable(TAB) as? Tab ?: Tab.ABOUT
        Tab.values().forEach { tab ->
            tabs.addTab(tabs.newTab().setText(tab.titleRes).setTag(tab), tab == initialTab)
        }
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.tag as Tab)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            // Tapping the tab already shown scrolls the list back to the top.
            override fun onTabReselected(tab: TabLayout.Tab) = recyclerView.scrollToPosition(0)
        })
        showTab(initialTab)
    }

    override fun onStart() {
        super.onStart()
        store.dispatch(FormsRequests.Fetch(formId, fetchBook = true))
        store.dispatch(FormsRequests.FetchReaders(formId))
        store.dispatch(FormsRequests.FetchRecommendations(formId))
    }

    override fun onDestroyView() {
        // The adapter is detached before the controllers are dropped; the About controller is tied
        // to viewLifecycleOwner, so a later view must build its own.
        recyclerView.adapter = null
        aboutController = null
        reviewsController = null
        super.onDestroyView()
    }

    private fun showTab(tab: Tab) {
        val controller: EpoxyController? = when (tab) {
            // Built once per view and given the context before its first build.
            Tab.ABOUT -> aboutController ?: BookAboutEpoxyController(viewLifecycleOwner, formId).also {
                it.context = requireContext()
                aboutController = it
            }
            // Stays null while the form is not in the store or its book id is empty; the list is
            // then blank until render calls showTab again.
            Tab.REVIEWS -> reviewsController ?: store.state.forms.objects[formId]?.book?.id
                ?.takeIf { it.isNotEmpty() }
                ?.let { bookId -> ReviewsEpoxyController(this, bookId).also { reviewsController = it } }
        }
        // A null controller sets a null adapter, which empties the list.
        recyclerView.adapter = controller?.adapter
        controller?.requestModelBuild()
    }

    override fun mapStateToProps(state: AppState) = Props(
        form = state.forms.objects[formId],
        accountType = state.currentUser?.accountType,
        credits = state.currentUser?.publisherCredits,
        addBookProps = AddBookAffordance.Props.fromState(state, formId),
    )

    override fun render(props: Props, oldProps: Props?) {
        val view = view ?: return
        val form = props.form
        view.findViewById<TextView>(ViewIds.bookTitle).text = form?.title.orEmpty()
        view.findViewById<TextView>(ViewIds.bookAuthors).text = formatAuthors(view.context, form?.authors)
        // The cover loads only when its URL differs from the last props and a form exists: the
        // first render with a form (oldProps null) loads it, and repeat renders with the same URL
        // do not.
        if (form?.imageUrlOrDefault != oldProps?.form?.imageUrlOrDefault && form != null) {
            AppDependencies.imageLoader().loadUrlThumbnail(form.imageUrlOrDefault)
                .into(view.findViewById<ImageView>(ViewIds.bookCover))
        }
        view.findViewById<ReadBookAffordance>(ViewIds.readBook).setForm(form)
        view.findViewById<AddBookAffordance>(ViewIds.addBook).bind(props.addBookProps)
        view.findViewById<BookPricingWidget>(ViewIds.bookPricing).bindForm(form, props.accountType, props.credits)

        // The About tab shows the first author's bio and other books, so they are fetched once.
        val authorId = form?.authors?.firstOrNull()?.id
        // Fetches the author and that author's first page of 10 forms, starting at offset 0.
        if (authorId != null && authorId != fetchedAuthorId) {
            fetchedAuthorId = authorId
            store.dispatch(AuthorActions.Fetch(authorId))
            store.dispatch(AuthorActions.FetchForms(authorId, 10, 0))
        }
        // The Reviews tab waits for the book id that comes with the form.
        if (reviewsController == null && form?.book?.id?.isNotEmpty() == true &&
            view.findViewById<TabLayout>(ViewIds.tabs).selectedTabPosition == Tab.REVIEWS.ordinal
        ) {
            // Reached when the user is on Reviews before the book id has arrived; once the
            // controller exists this no longer runs.
            showTab(Tab.REVIEWS)
        }
    }

    /** The book's reviews, a page at a time. */
    private class ReviewsEpoxyController(owner: BookFragment, private val bookId: String) :
        BasePagedEpoxyController<String>(owner.viewLifecycleOwner) {

        override fun buildDataSourceFactory() = PagedListings.bookReviews(owner, bookId)

        override fun buildItemModel(currentPosition: Int, item: String?): EpoxyModel<*> =
            if (item == null) {
                LoadingCell("ReviewLoading$currentPosition")
            } else {
                // Each review cell shows the reviewer's info and a separator.
                ReviewCell(owner, ReviewData(reviewId = item, showSeparator = true, mode = ReviewCellMode.USER_INFO))
            }
    }

    companion object {
        private const val FORM_ID = "formId"
        private const val TAB = "tab"
        private const val SOURCE_NAME = "sourceName"

        /**
         * tab and sourceName may be null; a null tab reads back as About.
         */
        fun argsFor(formId: String, tab: Tab? = null, sourceName: String? = null) =
            bundleOf(FORM_ID to formId, TAB to tab, SOURCE_NAME to sourceName)
    }
}
